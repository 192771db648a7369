/*
 * Base for threads that run one Compactor pass; each thread has its own Compactor, and listeners
 * added through the thread receive that pass's progress.
 */
package bralazo.logcompactor;

import bralazo.util.ProgressListener;

public abstract class CompactorThread extends Thread {

    private Compactor compactor = new Compactor();
    
    public void addProgressListener(ProgressListener listener){
        compactor.addProgressListener(listener);
    }
    
    public Compactor getCompactor(){
        return compactor;
    }
    
    public abstract void run();
}
