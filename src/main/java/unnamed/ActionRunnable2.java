/*
 * Runnable that refreshes the label of the given TransposeButton when run; every value of kind
 * leads to the same updateLabel call.
 */
package unnamed;

public final class ActionRunnable2 implements Runnable {
    public final int kind;
    public final TransposeButton target;
    public ActionRunnable2(TransposeButton target, int kind) {
        this.kind = kind;
        this.target = target;
    }
    @Override
    public final void run() {
        switch(kind) {
            default: target.updateLabel(); break;
            case 0: target.updateLabel(); break;
        }
    }
}
