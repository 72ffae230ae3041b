/*
 * Keeps two boolean flags in one lazily created shared instance and tells a registered listener
 * when either is set, so separate components can share this state through getInstance.
 */
package com.pellato.voicerecorder.android.utility;

public class ValueChecker {

    private static ValueChecker instance = null;




    public interface changeListener{
        void onChange();
    } public interface newEntryListener{
        void newEntry();
    }

    private newEntryListener newEntryListener;
    private changeListener listener;
    private boolean value = false ;
    private boolean newEntry = false ;


    ValueChecker() {
    }

    /**
     * Creates the instance on first call; after setInstance(null) the next call builds a fresh one
     * with both flags false.
     */
    public static ValueChecker getInstance(){
        if (instance == null){
            instance = new ValueChecker();

        }
        return instance;
    }

    public boolean isValue() {
        return value;
    }

    /**
     * Calls the change listener on every set, even when the value is unchanged.
     */
    public void setValue(boolean value) {
        this.value = value;
        if (listener != null){
            listener.onChange();
        }
    }

    public static void setInstance(ValueChecker instance) {
        ValueChecker.instance = instance;
    }

    public boolean isNewEntry() {
        return newEntry;
    }

    /**
     * Only a true value fires the listener; setting false is silent.
     */
    public void setNewEntry(boolean newEntry) {
        this.newEntry = newEntry;
        if (newEntryListener!=null){
            if (this.newEntry){
                newEntryListener.newEntry();
            }
        }
    }

    /**
     * Holds one listener; a later call replaces it.
     */
    public void setListener(changeListener listener) {
        this.listener = listener;
    }

    public changeListener getListener() {
        return listener;
    }

    public newEntryListener getNewEntryListener() {
        return newEntryListener;
    }

    public void setNewEntryListener(newEntryListener newEntryListener) {
        this.newEntryListener = newEntryListener;
    }
}
