/*
 * Stand-in for mireka's maildrop appender (mireka is not served by any registry): the message is
 * written to a temporary file and becomes visible in the maildrop only on commit.
 */
package mireka.pop.store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import mireka.transmission.LocalMailSystemException;

public class MaildropAppender {
    private final File tempFile;
    private OutputStream outputStream;

    MaildropAppender(Maildrop maildrop) {
        this.tempFile = maildrop.newTempFile();
    }

    public OutputStream getOutputStream() throws LocalMailSystemException {
        try {
            if (outputStream == null)
                outputStream = new FileOutputStream(tempFile);
            return outputStream;
        } catch (IOException e) {
            throw new LocalMailSystemException(e);
        }
    }

    public void commit() throws LocalMailSystemException {
        try {
            if (outputStream != null)
                outputStream.close();
        } catch (IOException e) {
            throw new LocalMailSystemException(e);
        }
        String name = tempFile.getName();
        File message = new File(tempFile.getParentFile(), name.substring(0, name.length() - 4) + ".eml");
        if (!tempFile.renameTo(message))
            throw new LocalMailSystemException("could not commit " + tempFile);
    }

    public void rollback() {
        try {
            if (outputStream != null)
                outputStream.close();
        } catch (IOException e) {
            // the file is removed below either way
        }
        tempFile.delete();
    }
}
