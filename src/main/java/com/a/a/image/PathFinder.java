/*
 * Finds a route between two cells of a grid with A*: cells are 4-connected, every step costs 1,
 * and the estimate is the Manhattan distance to the goal. findPath seeds a 1-based binary min-heap
 * through openNode, then repeatedly pops the lowest-total node and opens or improves its
 * neighbours. Search state lives in flag bits written into the caller's flag array and in per-cell
 * Node objects. It stops at the goal, on an empty heap or after a fixed number of expansions, then
 * walks parent links into an ObjectList. reset runs before each return, so every call starts from
 * cleared flags and an empty heap.
 */
package com.a.a.image;

/** A* 寻路算法实现 */
public final class PathFinder {

    /**
     * Node for each currently open cell, indexed [row][col]; an entry becomes null when its cell
     * is popped, and reset clears them all.
     */
    private Node[][] nodes;
    /**
     * Binary min-heap ordered by Node.total with slot 0 left empty, so slot i has parent i>>1 and
     * children 2i and 2i+1; rows*cols+1 slots let every cell be queued at once.
     */
    private Node[] heap;
    private int heapSize;
    private Node startNode;
    private Node goalNode;
    /**
     * Row and column values are bytes throughout, which holds grids of up to 127 by 127 cells.
     */
    private byte rows;
    private byte cols;
    /**
     * The array given to the constructor itself, not a copy: the search ORs its flag bits into it,
     * and reset keeps only bit 0, so bit 0 carries the caller's own cell data across searches.
     */
    private byte[][] mapFlags;
    private ObjectList path;
    // Marks a cell that has been opened or taken from the heap
    private static final byte OPENED_FLAG = -128;
    // Marks a cell whose neighbours have been expanded
    private static final byte EXPANDED_FLAG = 64;
    /**
     * Cap on expansions: the post-increment test first succeeds when iterations is 21, so a search
     * expands at most 22 nodes.
     */
    private static final byte MAX_ITERATIONS = 20;
    private int iterations;

    public PathFinder(byte[][] flags) {
        rows = (byte) flags.length;
        cols = (byte) flags[0].length;
        startNode = new Node((byte) 0, (byte) 0, (byte) 0, (byte) 0);
        goalNode = new Node((byte) 0, (byte) 0, (byte) 0, (byte) 0);
        heap = new Node[rows * cols + 1];
        nodes = new Node[rows][cols];
        mapFlags = flags;
    }

    /**
     * Creates the node with the given cost and links it to parent so the path can be rebuilt. It
     * then sifts the node up into the heap and flags the cell as opened. If the heap is full, the
     * node is still recorded and flagged but not queued.
     */
    private void openNode(byte row, byte col, byte cost, Node parent) {
        // The estimate reads goalNode, so the goal must be set before any cell is opened; e.g.
        // cell (2,3) with goal (5,1) gets 3+2 = 5.
        nodes[row][col] = new Node(row, col, cost, (byte) (1 * (Math.abs(goalNode.row - row) + Math.abs(goalNode.col - col))));
        nodes[row][col].parent = parent;

        Node node = nodes[row][col];
        if (heapSize != heap.length - 1 && node != null) {
            heapSize++;
            int i = heapSize;
            // Sift-up: while the new node's total is below its parent's, the parent moves down one
            // level; e.g. a node inserted at slot 5 is compared with slot 2, then slot 1.
            while (i > 1 && node.total < heap[i >> 1].total) {
                // Every move keeps Node.heapIndex equal to the node's heap slot. The decrease-key step
                // in findPath depends on this.
                heap[i >> 1].heapIndex = i;
                heap[i] = heap[i >> 1];
                i >>= 1;
            }
            heap[i] = node;
            heap[i].heapIndex = i;
        }

        // Later neighbour scans see this bit and take the improve-cost branch instead of opening
        // the cell again.
        mapFlags[row][col] |= OPENED_FLAG;
    }

    public final ObjectList findPath(int startRow, int startCol,
            int goalCol, int goalRow, int reserved) {

        // The start cell is stored crosswise and read back crosswise, so openNode gets
        // (startRow, startCol).
        startNode.col = (byte) startRow;
        startNode.row = (byte) startCol;
        goalNode.col = (byte) goalCol;
        goalNode.row = (byte) goalRow;

        final byte rows = this.rows;
        final byte cols = this.cols;

        heapSize = 0;
        openNode(startNode.col, startNode.row, (byte) 0, null);
        iterations = 0;
        Node selected;
        while (true) {
            if (heapSize == 0) {
                selected = null;
                break;
            }

            // Pop the minimum: the root is taken, the last node moves to slot 1 and sinks toward
            // its smaller child until neither child has a lower total.
            selected = heap[1];
            if (heapSize == 0)
                selected = null;
            else {
                heap[heapSize].heapIndex = 1;
                heap[1] = heap[heapSize];
                heap[heapSize] = null;
                heapSize--;
                int i = 1;
                while (i << 1 <= heapSize) {
                    int child = i << 1;
                    // When child equals heapSize only a left child exists, so the right child is
                    // compared only when it lies inside the heap.
                    if (child != heapSize && heap[child].total > heap[child + 1].total)
                        child++;
                    if (heap[i].total > heap[child].total) {
                        Node moved = heap[i];
                        heap[child].heapIndex = i;
                        heap[i] = heap[child];
                        moved.heapIndex = child;
                        heap[child] = moved;
                        i = child;
                    } else
                        break;
                }
            }

            mapFlags[selected.row][selected.col] |= OPENED_FLAG;
            nodes[selected.row][selected.col] = null;
            if (selected.row == goalNode.row && selected.col == goalNode.col)
                break;

            byte row = selected.row;
            byte col = selected.col;

            // Neighbours are tried in the order down, right, left, up; each case skips moves that
            // leave the grid and sets a step cost of 1.
            for (int direction = 3; direction >= 0; direction--) {
                byte newRow = 0;
                byte newCol = 0;
                byte stepCost = 0;
                switch (direction) {
                    case 0:
                        newRow = (byte) (row - 1);
                        if (newRow < 0)
                            continue;
                        stepCost = 1;
                        newCol = col;
                        break;

                    case 1:
                        newCol = (byte) (col - 1);
                        if (newCol < 0)
                            continue;
                        stepCost = 1;
                        newRow = row;
                        break;

                    case 2:
                        newCol = (byte) (col + 1);
                        if (newCol >= cols)
                            continue;
                        stepCost = 1;
                        newRow = row;
                        break;

                    case 3:
                        newRow = (byte) (row + 1);
                        if (newRow >= rows)
                            continue;
                        stepCost = 1;
                        newCol = col;
                        break;

                    default:
                        break;
                }

                // Cells for which getTileAt(1, row, col) returns 1 are never opened or improved.
                if (dream.GameCore.gameMap.tileMap.getTileAt(1, newRow, newCol) == 1)
                    continue;

                // Expanded cells already hold their final cost and are not revisited.
                if ((mapFlags[newRow][newCol] & EXPANDED_FLAG) != 0)
                    continue;

                if ((mapFlags[newRow][newCol] & OPENED_FLAG) == 0) {
                    openNode(newRow, newCol, (byte) (selected.cost + stepCost), selected);
                    continue;
                }

                // Decrease-key: a cheaper route to an open cell updates its cost, total and
                // parent, then sifts it up from the slot in heapIndex; totals only fall in this
                // branch, so no sift-down is needed.
                byte newCost = (byte) (selected.cost + stepCost);
                if (nodes[newRow][newCol].cost > newCost) {
                    nodes[newRow][newCol].cost = newCost;
                    nodes[newRow][newCol].total = (byte) (nodes[newRow][newCol].cost + nodes[newRow][newCol].estimate);
                    nodes[newRow][newCol].parent = selected;

                    int slot = nodes[newRow][newCol].heapIndex;
                    if (slot <= heapSize) {
                        while (slot > 1 && heap[slot].total < heap[slot >> 1].total) {
                            Node raised = heap[slot];
                            heap[slot >> 1].heapIndex = slot;
                            heap[slot] = heap[slot >> 1];
                            raised.heapIndex = slot >> 1;
                            heap[slot >> 1] = raised;
                            slot >>= 1;
                        }
                    }
                }
            }

            mapFlags[selected.row][selected.col] |= EXPANDED_FLAG;
            // When the cap ends the search, selected is the last expanded cell, so the path built
            // below leads to that cell rather than the goal.
            if (iterations++ > MAX_ITERATIONS) {
                break;
            }
        }

        // selected is null only when the heap empties before the goal is popped.
        if (selected == null) {
            System.out.println("---没有找到路径");
            reset();
            return null;
        }

        // The walk follows parent links from the end node back. The list therefore runs end-first
        // and leaves out the start cell; each entry is {col, row}.
        path = new ObjectList();
        while (selected.parent != null) {
            path.add(new int[]{selected.col, selected.row});
            selected = selected.parent;
        }

        reset();
        return path;
    }

    /**
     * Clears every per-cell node, strips the search bits from mapFlags leaving bit 0, and empties
     * all heap slots; findPath calls it before returning.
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
