/*
 * Runs omitRecursiveCall over the whole given tree on its own thread.
 */
package bralazo.logcompactor;

import bralazo.calltree.CallTree;

public class RecursiveCallCompactorThread extends CompactorThread {
    
    private CallTree tree;
    
    public RecursiveCallCompactorThread(CallTree tree){
        this.tree = tree;
    }

    public void run() {
        getCompactor().omitRecursiveCall(tree);
    }
}
