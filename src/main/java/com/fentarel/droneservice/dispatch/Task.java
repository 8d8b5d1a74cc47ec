/*
 * Runnable with an id; onData runs tasks with id -1 without handler matching.
 */
package com.fentarel.droneservice.dispatch;

/**
 * 任务
 * 
 */
public interface Task extends Runnable {
    int getId();
}
