/*
 * Pairs a wire command code with a MessageBase body. create() picks RegisterRequest, LoginRequest
 * or the nested PayloadRequest by type, sets the command to the type's ordinal plus one and stores
 * the payload as given. PayloadRequest.buildBody sets the same command again and casts its
 * argument to the body, so a PayloadRequest built without create() still gets a consistent command
 * and body.
 */
package com.obretor.push.request;

/** A request to the push server: a command code and a JSON body (the payload). */
public abstract class BaseRequest {
    MessageBase message;
    private short command;

    public void setCommand(short command) {
        this.command = command;
    }

    public short getCommand() {
        return command;
    }

    public int getProtocolVersion() {
        return 1;
    }

    protected abstract void buildBody(Object request);

    protected abstract MessageBase createEmptyBody();

    public abstract RequestType getType();

    abstract int getVersion();

    public MessageBase getPayload() {
        return message;
    }

    public static BaseRequest create(RequestType type, MessageBase payload) {
        BaseRequest request;
        if (type == RequestType.RegisterRequest) {
            request = new RegisterRequest();
        } else if (type == RequestType.LoginRequest) {
            request = new LoginRequest();
        } else {
            request = new PayloadRequest(type);
        }
        // Ordinal plus one gives RegisterRequest command 1 and LoginRequest command 2, the answer
        // codes WorkerController treats as logged in, so reordering RequestType changes every wire
        // command.
        request.setCommand((short) (type.ordinal() + 1));
        request.message = payload;
        return request;
    }

    /** Any request other than register/login: it carries the payload it is given. */
    static final class PayloadRequest extends BaseRequest {
        private final RequestType type;

        PayloadRequest(RequestType type) {
            this.type = type;
        }

        @Override
        protected void buildBody(Object request) {
            setCommand((short) (type.ordinal() + 1));
            message = (MessageBase) request;
        }

        @Override
        protected MessageBase createEmptyBody() {
            // The empty body also comes from the ordinal, so AddTagRequest and DeleteTagRequest
            // both get a TagMessage.
            return MessageBase.create(type.ordinal());
        }

        @Override
        public RequestType getType() {
            return type;
        }

        @Override
        int getVersion() {
            return getProtocolVersion();
        }
    }
}
