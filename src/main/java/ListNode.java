/**
 * Doubly linked list node that splices itself before another node, unlinks by joining its
 * neighbours, and makes fresh instances of its own type through copy.
 */
public abstract class ListNode {
    public ListNode next;
    public ListNode prev;

    public final void insertBefore(ListNode node) {
        this.next = node;
        this.prev = node.prev;
        node.prev.next = this;
        node.prev = this;
    }

    public final void unlink() {
        this.next.prev = this.prev;
        this.prev.next = this.next;
    }

    public abstract ListNode copy();
}
