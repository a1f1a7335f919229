/*
 * Holds a grid position with integer X and Y, a key character and an orientation character.
 */
package co.ellazo.junkyard;

public class imPosition {
    private int X;
    private int Y;
    private char key;
    private char orientation;
    
    /**
     * Both constructors set the key to a space and the orientation to 'N'; this one also starts at
     * (0, 0).
     */
    public imPosition() { 
        this.setX(0); this.setY(0); this.setKey(' '); this.setOrientation('N');
    }
    
    public imPosition(int x, int y) {
        this.setX(x); this.setY(y); this.setKey(' '); this.setOrientation('N');
    }
    
    public int X() { return X; }
    public void setX(int x) { this.X = x; }
    
    public int Y() { return Y; }
    public void setY(int y) { this.Y = y; }
    
    public char Key() { return key; }
    public void setKey(char key) { this.key = key; }
    
    public char Orientation() { return orientation; }
    public void setOrientation(char orientation) { this.orientation = orientation; }
    
}
