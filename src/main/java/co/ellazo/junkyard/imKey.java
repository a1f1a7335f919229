/*
 * Holds a key character with integer X and Y coordinates, which start at 0 and are set after
 * construction.
 */
package co.ellazo.junkyard;

public class imKey {
    private char key;
    private int X;
    private int Y;
    
    public imKey(char key) {
        this.key = key;
    }
    
    public char Key() { return key; }
    public void setKey(char key) { this.key = key; }
    
    public int X() { return this.X; }
    public void setX(int x) { this.X = x; }
    
    public int Y() { return this.Y; }
    public void setY(int y) { this.Y = y; }
}
