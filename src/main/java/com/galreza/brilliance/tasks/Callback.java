/*
 * Listener that receives the job when it starts, finishes or fails.
 */
package com.galreza.brilliance.tasks;

public interface Callback<T> {


    void started(T job);
    void finished(T job);
    void failed(T job);




    

}
