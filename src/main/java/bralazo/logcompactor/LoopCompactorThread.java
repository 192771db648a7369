/*
 * Runs foldLoop with the given rule and tree on its own thread and reports progress through the
 * inherited Compactor.
 */
package bralazo.logcompactor;

import bralazo.calltree.CallTree;
import bralazo.logcompactor.foldrule.LoopFoldRule;

public class LoopCompactorThread extends CompactorThread {
    
    private LoopFoldRule rule;
    private CallTree tree;
    
    public LoopCompactorThread(LoopFoldRule rule, CallTree tree){
        this.tree = tree;
        this.rule = rule;
    }

    public void run() {
        getCompactor().foldLoop(rule,tree);
    }
}
