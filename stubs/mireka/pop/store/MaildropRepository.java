/*
 * Stand-in for mireka's maildrop repository (mireka is not served by any registry): one folder
 * below the repository's folder for each maildrop name, shared by all who borrow it.
 */
package mireka.pop.store;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MaildropRepository {
    private static final Map<String, Maildrop> maildrops = new HashMap<String, Maildrop>();
    private File dir;

    public void setDir(File dir) {
        this.dir = dir;
    }

    public Maildrop borrowMaildrop(String maildropName) {
        File folder = new File(dir, maildropName);
        String key = folder.getAbsolutePath();
        synchronized (maildrops) {
            Maildrop maildrop = maildrops.get(key);
            if (maildrop == null) {
                folder.mkdirs();
                maildrop = new Maildrop(folder);
                maildrops.put(key, maildrop);
            }
            return maildrop;
        }
    }

    public void releaseMaildrop(Maildrop maildrop) {
        // the maildrop keeps no resources open between calls
    }
}
