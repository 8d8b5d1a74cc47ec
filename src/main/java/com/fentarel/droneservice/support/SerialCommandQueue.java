/*
 * Runs queued commands one at a time: each command is sent through DroneClient only after the
 * previous one has succeeded or finally failed. commands and handlers are parallel lists consumed
 * together from the front. Each send installs a private handler that forwards to the caller's
 * handler and retries on error or timeout, then calls sendNext. Build a queue with create, enqueue
 * and the setters, then call sendNext once to start it.
 */
package com.fentarel.droneservice.support;

import com.fentarel.droneservice.DroneClient;
import com.fentarel.droneservice.dispatch.Command;
import com.fentarel.droneservice.dispatch.Result;
import com.fentarel.droneservice.dispatch.ResponseHandler;
import com.fentarel.droneservice.dispatch.Task;

import java.util.LinkedList;

public class SerialCommandQueue {

    private LinkedList<Command> commands;
    /**
     * Kept in step with commands: enqueue adds to both lists, so a null callback still takes a
     * slot.
     */
    private LinkedList<ResponseHandler> handlers;
    private ResponseHandler<Result<Void>> finalCallback;
    private boolean continueOnError = true;
    /**
     * Number of resends allowed after the first failure, so a command gets up to four attempts.
     */
    private int retryCount = 3;

    private SerialCommandQueue() {
        commands = new LinkedList<Command>();
        handlers = new LinkedList<ResponseHandler>();
    }
    
    public SerialCommandQueue setContinueOnError(boolean cont){
        this.continueOnError = cont;
        return this;
    }

    public SerialCommandQueue setFinalCallback(ResponseHandler<Result<Void>> finalCallback) {
        this.finalCallback = finalCallback;
        return this;
    }

    @SuppressWarnings("rawtypes")
    public SerialCommandQueue enqueue(Command cmd, ResponseHandler callback) {
        if (cmd == null) {
            return this;
        }
        commands.add(cmd);
        handlers.add(callback);
        return this;
    }

    @SuppressWarnings("rawtypes")
    public void sendNext() {

        Command cmd = null;
        try {
            // An empty list throws here; the exception is caught and leaves cmd null, which
            // signals the end of the queue.
            cmd = commands.removeFirst();
        } catch (Exception ex) {

        }
        if(cmd==null){
            RcLog.debug("all command is over!");
            if(finalCallback!=null){
                // The final callback gets a Result with id -1 and code 0 when the queue runs out,
                // including when continueOnError skipped failed commands.
                finalCallback.onSuccess(new Result<Void>(-1,0));
            }
            return;
        }
        ResponseHandler handler = null;
        try {
            handler = handlers.removeFirst();
        } catch (Exception ignoreEx) {

        }
        // Logged before unwrapping, so a WrapperCommand shows up here as itself.
        RcLog.debug("do send command :" + cmd);
        if(cmd instanceof WrapperCommand){
            // A WrapperCommand is replaced by the command it holds, which is then sent and retried
            // in its place.
            cmd = WrapperCommand.class.cast(cmd).wrapped;
        }
        final Command current = cmd;
        final ResponseHandler callback =  handler;
        DroneClient.getInstance().sendRequest(cmd, new ResponseHandler() {
            
            // Counted per command: the same handler instance is passed on each resend, so the
            // count persists across retries.
            private int attempts = 0;
            
            @Override
            public void onSuccess(Result response) {
                RcLog.debug("serial command(" + current.toString() + ") onSuccess");
                try{
                    if(callback!=null){
                        callback.onSuccess(response);
                    }
                }catch(Exception ex){
                    RcLog.debug("SerialCommand onSuccess,but handle response err!!!",ex);
                }
                // The next command is sent only from here, after the caller's handler has run,
                // even if that handler threw.
                sendNext();
            }
            
            @Override
            public void onError(int result) {
                attempts++;
                // With retryCount 3, errors one to three resend the command and the fourth is
                // reported to the caller.
                if(attempts>retryCount){
                    RcLog.debug("serial command(" + current.toString() + ") onError:" + result);
                    try{
                        if(callback!=null){
                            callback.onError(result);
                        }
                    }catch(Exception ex){
                        RcLog.debug("SerialCommand onError:" + result,ex);
                    }
                
                    // Otherwise the queue stops: the remaining commands stay queued and the final
                    // callback receives the error code.
                    if(continueOnError){
                        sendNext();
                    }else if(finalCallback!=null){
                        finalCallback.onError(result);
                    }
                }else{
                    DroneClient.getInstance().sendRequest(current, this);
                }
            }
            
            @Override
            public void onTimeout() {
                // A timeout counts as an error with code 111 and draws on the same retry budget.
                onError(111);
            }
        });

    }
    
    public static class WrapperCommand extends Command{
        
        private Command wrapped;
        
        public WrapperCommand(){
            // Command code -1 and no reply needed; within this queue it is never sent itself, only
            // its wrapped command.
            super(-1);
        }

        public void setWrapped(Command wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public boolean requiresReply() {
            return false;
        }

        @Override
        public boolean checkResponse(Task response, ResponseHandler callback) {
            return false;
        }

        @Override
        public byte[] getPayload() {
            return null;
        }

        @Override
        public int getDestination() {
            return -1;
        }
    }

    public static SerialCommandQueue create() {
        return new SerialCommandQueue();
    }

}
