/*
 * Counter record for one epoch value, which StatAdapter uses as the key; the three counts start at
 * zero.
 */
package app.data;

public class Stat extends storage.Persistable {
    public int epoch;
    
    public int answered;
    
    public int thumbUps;
    
    public int gifts;
    
    public Stat() {
        epoch = 0;
        answered = 0;
        thumbUps = 0;
        gifts = 0;
    }
    
    public Stat(int epochTime) {
        this();
        epoch = epochTime;
    }
}
