package com.a.a.image;

final class Node {
    public byte kind;
    public byte code;
    public byte offsetX;
    public byte offsetY;
    public byte offsetSum;
    public int index;
    public Node next;

    public Node(byte kind, byte code, byte offsetX, byte offsetY) {
        this.kind = kind;
        this.code = code;
        if (offsetX == 0 && offsetY == 0) return;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // The byte cast wraps: offsets 100 and 100 give -56. Both offsets zero leave all three
        // fields at zero.
        this.offsetSum = (byte)(this.offsetX + this.offsetY);
    }
}
