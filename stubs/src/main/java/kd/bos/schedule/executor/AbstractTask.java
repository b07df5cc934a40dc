// Stand-in for the host platform's scheduled task base; the host driver calls execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public MessageHandler getMessageHandle() {
        return null;
    }
}
