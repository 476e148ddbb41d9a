/**
 * Pools nodes on a circular list with the sentinel as head: the constructor adds count copies,
 * obtain removes the node before the head after adding poolSize copies if only the sentinel is
 * left, and release puts nodes back there, so the last released is obtained first.
 */
public final class SpritePool {
    private ListNode head;
    private int poolSize;

    public SpritePool(ListNode sentinel, int count, int poolSize) {
        this.head = sentinel;
        sentinel.next = this.head;
        sentinel.prev = this.head;

        for (int i = 0; i < count; ++i) {
            sentinel.copy().insertBefore(this.head);
        }

        this.poolSize = poolSize;
    }

    public final ListNode obtain() {
        if (this.head.equals(this.head.prev)) {
            for (int i = 0; i < this.poolSize; ++i) {
                this.head.copy().insertBefore(this.head);
            }
        }

        ListNode obtained = this.head.prev;
        obtained.unlink();
        return obtained;
    }

    public final void release(ListNode node) {
        node.insertBefore(this.head);
    }
}
