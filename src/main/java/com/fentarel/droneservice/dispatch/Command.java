/*
 * Base for dispatched commands: the fixed command code is RequestDispatcher's key for pairing
 * replies with handlers, and subclasses state reply needs, response checking, payload and
 * destination.
 */
package com.fentarel.droneservice.dispatch;

/**
 * 指令基类 所有指令都应继承 Command,内部需要封装其对应的命令码
 * 
 */
public abstract class Command {
    private final int commandCode;

    public Command(int commandCode) {
        this.commandCode = commandCode;
    }

    public final int getCommandCode() {
        return commandCode;
    }
    
    public abstract boolean requiresReply();
    
    public abstract boolean checkResponse(Task response, ResponseHandler callback);
    
    public abstract byte[] getPayload();

    public abstract int getDestination();
}
