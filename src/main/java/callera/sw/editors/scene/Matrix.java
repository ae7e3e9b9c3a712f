/*
 * Stores a grid as a list of rows, addressed as (col, row), that can grow by inserting null-filled
 * rows or columns at any position. It also carries one cursor: gridOp, rowOp or colOp selects a
 * rectangle of cells, a hasNext and next loop walks it row by row, and getOpX and getOpY report
 * the cell just reached.
 */
package callera.sw.editors.scene;

import java.util.ArrayList;

class Matrix<T>
{
    ArrayList<ArrayList<T>> m;

    int cols;
    int rows;

    public Matrix(int cols, int rows)
    {
        this.cols = cols;
        this.rows = rows;

        m = new ArrayList<ArrayList<T>>();

        ArrayList<T> row = new ArrayList<T>();

        for(int i = 0; i < cols; i++)
            row.add(null);

        // Each row is a separate copy of the null template, so setting a cell in one row leaves
        // the other rows unchanged.
        for(int i = 0; i < rows; i++)
            m.add(new ArrayList<T>(row));
    }

    public T get(int col, int row)
    {
        return m.get(row).get(col);
    }

    public void set(int col, int row, T value)
    {
        m.get(row).set(col, value);
    }

    public void addColumn(int pos)
    {
        cols++;

        for(int i = 0; i < rows; i++)
            m.get(i).add(pos, null);
    }

    public void addRow(int pos)
    {
        rows++;

        ArrayList<T> row = new ArrayList<T>();

        for(int i = 0; i < cols; i++)
            row.add(null);

        m.add(pos, row);
    }

    public ArrayList<T> readMatrix()
    {
        ArrayList<T> toReturn = new ArrayList<T>();

        for(int i = 0; i < rows; i++)
            toReturn.addAll(m.get(i));

        return toReturn;
    }

    public ArrayList<T> readCol(int pos)
    {
        ArrayList<T> toReturn = new ArrayList<T>();

        for(int i = 0; i < rows; i++)
        {
            toReturn.add(m.get(i).get(pos));
        }

        return toReturn;
    }

    public ArrayList<T> readRow(int pos)
    {
        ArrayList<T> toReturn = new ArrayList<T>();
        toReturn.addAll(m.get(pos));

        return toReturn;
    }

    /**
     * For use with a supplied subgrid, or row/col ops.
     * 
     */

    private int beginX = -1;
    private int beginY = -1;
    private int x = -1;
    private int y = -1;
    private int w = -1;
    private int h = -1;

    /**
     * Sizes are clamped to the grid. x starts one before beginX so the first next lands on the
     * first cell, and w and h hold the offsets to the last cell. For example, gridOp(0, 0, 2, 1)
     * visits (0, 0) and then (1, 0).
     */
    public void gridOp(int beginX, int beginY, int w, int h)
    {
        // An empty request returns without touching the cursor, so an earlier walk's position
        // stays in place.
        if(w <= 0 || h <= 0)
            return;

        if(beginX + w > cols)
            w = cols - beginX;

        if(beginY + h > rows)
            h = rows - beginY;

        this.beginX = beginX;
        this.beginY = beginY;
        x = beginX - 1;
        y = beginY;
        this.w = w - 1;
        this.h = h - 1;
    }

    public void colOp(int pos)
    {
        gridOp(pos, 0, 1, rows);
    }

    public void rowOp(int pos)
    {
        gridOp(0, pos, cols, 1);
    }
    
    public boolean hasNext()
    {
        if(cols <= 0 || rows <= 0)
            return false;

        if(w < 0 || h < 0)
            return false;

        return (x < beginX + w || y < beginY + h);
    }

    public T next()
    {
        x++;

        // Past the last column, the cursor wraps to beginX on the next row.
        if(x > beginX + w)
        {
            x = beginX;
            y++;
        }

        return m.get(y).get(x);
    }

    public int getOpX()
    {
        return x;
    }

    public int getOpY()
    {
        return y;
    }

    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder();

        for(ArrayList<T> curList : m)
            s.append(curList).append("\n");

        return s.toString();
    }
}
