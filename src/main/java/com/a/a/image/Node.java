package com.a.a.image;

final class Node {
    public byte row;
    public byte col;
    public byte cost;
    public byte estimate;
    public byte total;
    public int heapIndex;
    public Node parent;

    public Node(byte row, byte col, byte cost, byte estimate) {
        this.row = row;
        this.col = col;
        if (cost == 0 && estimate == 0) return;
        this.cost = cost;
        this.estimate = estimate;
        // The byte cast wraps: costs 100 and 100 give -56. Both costs zero leave all three
        // fields at zero.
        this.total = (byte)(this.cost + this.estimate);
    }
}
