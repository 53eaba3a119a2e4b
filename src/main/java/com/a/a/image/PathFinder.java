package com.a.a.image;

/** A* 寻路算法实现 */
public final class PathFinder {

    private Node[][] nodes;
    /**
     * The heap is 1-based: the root is at 1 and the children of i are at 2i and 2i+1. Slot 0 stays
     * empty, which is why the array has rows*cols+1 slots.
     */
    private Node[] heap;
    private int heapSize;
    private Node startNode;
    private Node goalNode;
    private byte rows;
    private byte cols;
    private byte[][] mapFlags;
    private ObjectList path;
    // Marks a cell that has been opened or taken from the heap
    private static final byte BIG_FLAG = -128;
    // Marks a cell whose neighbours have been expanded
    private static final byte OFFSET_FLAG = 64;
    /**
     * This caps the search: findPath stops after at most 22 expansions, because the check sees the
     * pre-increment counts 0 to 21.
     */
    private static final byte MAX_OFFSET = 20;
    private int iterations;

    public PathFinder(byte[][] aFlags) {
        rows = (byte) aFlags.length;
        cols = (byte) aFlags[0].length;
        startNode = new Node((byte) 0, (byte) 0, (byte) 0, (byte) 0);
        goalNode = new Node((byte) 0, (byte) 0, (byte) 0, (byte) 0);
        heap = new Node[rows * cols + 1];
        nodes = new Node[rows][cols];
        mapFlags = aFlags;
    }

    /**
     * Creates the node with cost offsetX and links it to parent so the path can be rebuilt. It
     * then sifts the node up into the heap and flags the cell as opened. If the heap is full, the
     * node is still recorded and flagged but not queued.
     */
    private void openNode(byte row, byte col, byte offsetX, Node parent) {
        nodes[row][col] = new Node(row, col, offsetX, (byte) (1 * (Math.abs(goalNode.kind - row) + Math.abs(goalNode.code - col))));
        nodes[row][col].next = parent;

        Node node = nodes[row][col];
        if (heapSize != heap.length - 1 && node != null) {
            heapSize++;
            int i = heapSize;
            while (i > 1 && node.offsetSum < heap[i >> 1].offsetSum) {
                // Every move keeps Node.index equal to the node's heap slot. The decrease-key step
                // in findPath depends on this.
                heap[i >> 1].index = i;
                heap[i] = heap[i >> 1];
                i >>= 1;
            }
            heap[i] = node;
            heap[i].index = i;
        }

        mapFlags[row][col] |= BIG_FLAG;
    }

    public final ObjectList findPath(int startRow, int startCol,
            int goalCol, int goalRow, int reserved) {

        startNode.code = (byte) startRow;
        startNode.kind = (byte) startCol;
        goalNode.code = (byte) goalCol;
        goalNode.kind = (byte) goalRow;

        final byte rows = this.rows;
        final byte cols = this.cols;

        heapSize = 0;
        openNode(startNode.code, startNode.kind, (byte) 0, null);
        iterations = 0;
        Node selected;
        while (true) {
            if (heapSize == 0) {
                selected = null;
                break;
            }

            // Pops the minimum by moving the last node to the root and sifting it down, taking the
            // smaller child at each step.
            selected = heap[1];
            if (heapSize == 0)
                selected = null;
            else {
                heap[heapSize].index = 1;
                heap[1] = heap[heapSize];
                heap[heapSize] = null;
                heapSize--;
                int i = 1;
                while (i << 1 <= heapSize) {
                    int i1 = i << 1;
                    if (i1 != heapSize && heap[i1].offsetSum > heap[i1 + 1].offsetSum)
                        i1++;
                    if (heap[i].offsetSum > heap[i1].offsetSum) {
                        Node tmp = heap[i];
                        heap[i1].index = i;
                        heap[i] = heap[i1];
                        tmp.index = i1;
                        heap[i1] = tmp;
                        i = i1;
                    } else
                        break;
                }
            }

            mapFlags[selected.kind][selected.code] |= BIG_FLAG;
            // The grid slot is cleared once the node leaves the heap. Its children's parent links
            // still reach it.
            nodes[selected.kind][selected.code] = null;
            if (selected.kind == goalNode.kind && selected.code == goalNode.code)
                break;

            byte row = selected.kind;
            byte col = selected.code;

            // Neighbours are tried in the order down, right, left, up. A move off the grid is
            // skipped.
            for (int i2 = 3; i2 >= 0; i2--) {
                byte newRow = 0;
                byte newCol = 0;
                byte i3 = 0;
                switch (i2) {
                    case 0:
                        newRow = (byte) (row - 1);
                        if (newRow < 0)
                            continue;
                        i3 = 1;
                        newCol = col;
                        break;

                    case 1:
                        newCol = (byte) (col - 1);
                        if (newCol < 0)
                            continue;
                        i3 = 1;
                        newRow = row;
                        break;

                    case 2:
                        newCol = (byte) (col + 1);
                        if (newCol >= cols)
                            continue;
                        i3 = 1;
                        newRow = row;
                        break;

                    case 3:
                        newRow = (byte) (row + 1);
                        if (newRow >= rows)
                            continue;
                        i3 = 1;
                        newCol = col;
                        break;

                    default:
                        break;
                }

                if (dream.GameCore.gameMap.tileMap.getTileAt(1, newRow, newCol) == 1)
                    continue;

                // Cells already expanded are never reopened.
                if ((mapFlags[newRow][newCol] & OFFSET_FLAG) != 0)
                    continue;

                if ((mapFlags[newRow][newCol] & BIG_FLAG) == 0) {
                    openNode(newRow, newCol, (byte) (selected.offsetX + i3), selected);
                    continue;
                }

                // The cell is already open, so keep the cheaper cost, relink the parent and sift
                // up from the node's stored heap slot.
                byte newOffsetX = (byte) (selected.offsetX + i3);
                if (nodes[newRow][newCol].offsetX > newOffsetX) {
                    nodes[newRow][newCol].offsetX = newOffsetX;
                    nodes[newRow][newCol].offsetSum = (byte) (nodes[newRow][newCol].offsetX + nodes[newRow][newCol].offsetY);
                    nodes[newRow][newCol].next = selected;

                    int i4 = nodes[newRow][newCol].index;
                    // Only sift while the node is still inside the live part of the heap.
                    if (i4 <= heapSize) {
                        while (i4 > 1 && heap[i4].offsetSum < heap[i4 >> 1].offsetSum) {
                            Node tmp1 = heap[i4];
                            heap[i4 >> 1].index = i4;
                            heap[i4] = heap[i4 >> 1];
                            tmp1.index = i4 >> 1;
                            heap[i4 >> 1] = tmp1;
                            i4 >>= 1;
                        }
                    }
                }
            }

            mapFlags[selected.kind][selected.code] |= OFFSET_FLAG;
            // When the cap is reached, the loop ends on the last expanded node, so the returned
            // path leads there rather than to the goal.
            if (iterations++ > MAX_OFFSET) {
                break;
            }
        }

        if (selected == null) {
            System.out.println("---没有找到路径");
            reset();
            return null;
        }

        // The walk follows parent links from the end node back. The list therefore runs end-first
        // and leaves out the start cell; each entry is {code, kind}.
        path = new ObjectList();
        while (selected.next != null) {
            path.add(new int[]{selected.code, selected.kind});
            selected = selected.next;
        }

        reset();
        return path;
    }

    /**
     * Keeps only bit 0 of each flag byte, dropping the opened and expanded marks set during the
     * search.
     */
    public final void reset() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                nodes[i][j] = null;
                mapFlags[i][j] &= 1;
            }
        }

        for (int k = 0; k < heap.length; k++)
            heap[k] = null;
    }
}
