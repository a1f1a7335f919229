package co.ellazo.junkyard;

/**
 * A character together with an integer X,Y position.
 */
public class imKey {
    private char key;
    private int X;
    private int Y;
    
    public imKey(char key_a) {
        this.key = key_a;
    }
    
    public char Key() { return key; }
    public void setKey(char key_a) { this.key = key_a; }
    
    public int X() { return this.X; }
    public void setX(int best_x) { this.X = best_x; }
    
    public int Y() { return this.Y; }
    public void setY(int best_y) { this.Y = best_y; }
}
