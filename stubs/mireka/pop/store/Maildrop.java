/*
 * Stand-in for mireka's maildrop (mireka is not served by any registry): the messages of one
 * mailbox, each a file in the maildrop's folder, listed in the order they arrived.
 */
package mireka.pop.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Maildrop {
    private final File folder;
    private long counter = 0;

    Maildrop(File folder) {
        this.folder = folder;
    }

    public MaildropAppender allocateAppender() {
        return new MaildropAppender(this);
    }

    synchronized File newTempFile() {
        return new File(folder, String.format("%013d-%06d.tmp", System.currentTimeMillis(), counter++));
    }

    /** The committed messages, oldest first. */
    public synchronized List<File> getMessages() {
        File[] files = folder.listFiles((d, name) -> name.endsWith(".eml"));
        List<File> list = new ArrayList<File>(Arrays.asList(files == null ? new File[0] : files));
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    public InputStream getInputStream(File message) throws IOException {
        return new FileInputStream(message);
    }

    public synchronized void delete(File message) {
        message.delete();
    }
}
