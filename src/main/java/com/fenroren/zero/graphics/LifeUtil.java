/*
 * Runs Conway's Game of Life on a wrapping grid of 5-pixel cells sized from the screen. A
 * background thread advances the generations, and render draws the current one. startLife seeds
 * both grids identically before starting that thread. While isActive holds, each cell of
 * activeLayer computes its next state from neighbours read through getCell, which reads
 * inactiveLayer, the snapshot of the previous generation. After each pass the snapshot is rebuilt
 * from the active cells. startLife must run before render or getCell, since both layer references
 * are null until then.
 */
package com.fenroren.zero.graphics;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;

/**
 * Life Util is a utility to generate Conway's life on a wrapping grid of 5 pixel cells.
 * Notes: this will consume lots of cpu time.
 * <p/>
 * The simulation runs in its own thread, started by startLife().
 * Make sure that LifeUtil.endLife() is called, or that thread keeps running.
 */
public class LifeUtil {
    /**
     * One cell per 5x5 pixel block, so a 1920x1080 screen gives 384 columns by 216 rows; the first
     * index is the column.
     */
    private static Cell[][] layerOne = new Cell[GraphicsUtil.getScreenWidth() / 5][GraphicsUtil.getScreenHeight() / 5];
    private static Cell[][] layerTwo = new Cell[layerOne.length][layerOne[0].length];
    /**
     * activeLayer holds the generation being written and drawn, and inactiveLayer holds the
     * snapshot that neighbours are counted from; startLife points them at layerOne and layerTwo.
     */
    private static Cell[][] activeLayer;
    private static Cell[][] inactiveLayer;
    /**
     * Volatile so the simulation thread sees the write from endLife; the loop stops only after
     * finishing its current tick.
     */
    private static volatile boolean isActive = false;

    /**
     * Wraps by one grid length only, which is enough for the plus or minus one offsets doTick
     * uses: with 384 columns, x = -1 becomes 383 and x = 384 becomes 0.
     */
    public static Cell getCell(int x, int y) {
        // coordinates outside the grid wrap around to the opposite edge
        if (x < 0)
            x = inactiveLayer.length + x;
        if (y < 0)
            y = inactiveLayer[0].length + y;
        if (y > inactiveLayer[0].length - 1)
            y -= inactiveLayer[0].length;
        if (x > inactiveLayer.length - 1)
            x -= inactiveLayer.length;
        return inactiveLayer[x][y];
    }

    /**
     * Draws each live cell of activeLayer as a filled 5x5 square while the thread may still be
     * updating it, then paints a black 20-pixel strip at the bottom behind white text giving the
     * nanoseconds spent.
     */
    public static void render(Graphics g, Color color) {
        long startTime = System.nanoTime();
        g.setColor(color);
        for (int x = 0; x < activeLayer.length; x++) {
            for (int y = 0; y < activeLayer[0].length; y++) {
                if (activeLayer[x][y].isAlive)
                    g.fillRect(x * 5, y * 5, 5, 5);
            }
        }
        g.setColor(Color.black);
        g.fillRect(0, GraphicsUtil.getScreenHeight() - 20, GLComplex.gc.getDefaultFont().getWidth("Rendering Conway's life costs " + (System.nanoTime() - startTime) + " nanoseconds"), 20);
        g.setColor(Color.white);
        g.drawString("Rendering Conway's life costs " + (System.nanoTime() - startTime) + " nanoseconds", 0, GraphicsUtil.getScreenHeight() - 20);
    }

    public static void endLife() {
        isActive = false;
    }

    public static void startLife() {
        isActive = true;
        activeLayer = layerOne;
        inactiveLayer = layerTwo;
        for (int x = 0; x < activeLayer.length; x++) {
            for (int y = 0; y < activeLayer[x].length; y++) {
                activeLayer[x][y] = new Cell(x, y);
                inactiveLayer[x][y] = new Cell(x, y);
                // Math.random() * 10 exceeds 9 only when the random value is above 0.9, so about
                // one cell in ten starts alive.
                if (Math.random() * 10 > 9) {
                    activeLayer[x][y].isAlive = true;
                    inactiveLayer[x][y].isAlive = true;
                }
            }
        }
        // No reference to the thread is kept, so clearing isActive through endLife is the only way
        // to stop it.
        new Thread() {
            private int totTicks = 0;

            public void run() {
                while (isActive) {
                    totTicks++;
                    for (Cell[] levelCells : activeLayer) {
                        for (Cell cell : levelCells) {
                            cell.doTick();
                        }
                    }
                    // Every 1001 ticks the board is reseeded the same way as in startLife, so the
                    // pattern never settles for good.
                    if (totTicks > 1000) {
                        totTicks = 0;
                        for (int x = 0; x < activeLayer.length; x++) {
                            for (int y = 0; y < activeLayer[x].length; y++) {
                                activeLayer[x][y] = new Cell(x, y);
                                inactiveLayer[x][y] = new Cell(x, y);
                                if (Math.random() * 10 > 9) {
                                    activeLayer[x][y].isAlive = true;
                                    inactiveLayer[x][y].isAlive = true;
                                }
                            }
                        }
                    }


                    // Rebuilds the snapshot from fresh copies so the next pass reads one complete
                    // generation rather than cells already updated in this pass.
                    for (int x = 0; x < inactiveLayer.length; x++) {
                        for (int y = 0; y < inactiveLayer[x].length; y++) {
                            inactiveLayer[x][y] = activeLayer[x][y].duplicate();
                        }
                    }
                }
            }
        }.start();
    }

    private static class Cell {
        public int x, y;
        public boolean isAlive;

        public Cell(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public Cell duplicate() {
            Cell toReturn = new Cell(x, y);
            toReturn.isAlive = isAlive;
            return toReturn;
        }

        /**
         * Because neighbours come from the snapshot, the order of updates within a pass does not
         * matter. Exactly three live neighbours makes the cell alive, two leaves it unchanged, and
         * any other count kills it.
         */
        public void doTick() {
            Cell[] neighbours = new Cell[8];
            neighbours[0] = getCell(x - 1, y - 1);
            neighbours[1] = getCell(x, y - 1);
            neighbours[2] = getCell(x + 1, y - 1);
            neighbours[3] = getCell(x - 1, y);
            neighbours[4] = getCell(x + 1, y);
            neighbours[5] = getCell(x - 1, y + 1);
            neighbours[6] = getCell(x, y + 1);
            neighbours[7] = getCell(x + 1, y + 1);
            int liveNeighbors = 0;
            for (Cell cell : neighbours) {
                liveNeighbors += cell.isAlive ? 1 : 0;
            }
            if (liveNeighbors == 3) {
                isAlive = true;
            }
            if (liveNeighbors == 3 || liveNeighbors == 2) {
            } else {
                isAlive = false;
            }
        }
    }

}
