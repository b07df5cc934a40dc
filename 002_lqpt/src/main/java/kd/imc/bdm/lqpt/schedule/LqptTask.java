/*
 * Scheduled-task entry point that ignores its request context and parameters and, on each run,
 * creates a new LqptScheduleService and calls its execute.
 */
package kd.imc.bdm.lqpt.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.bdm.lqpt.service.LqptScheduleService;

public class LqptTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		LqptScheduleService service = new LqptScheduleService();
		service.execute();
	}
}
