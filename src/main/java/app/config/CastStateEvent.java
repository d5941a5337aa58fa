/*
 * Holds one boolean cast state, fixed at construction and read through getValue.
 */
package app.config;

public class CastStateEvent {
    private boolean value;

    public CastStateEvent(boolean value){
        this.value = value;
    }

    public boolean getValue(){
        return value;
    }
}
