/*
 * Lets a user enter an activation code and import it for the current tenant. Clicking OK checks
 * that the code field is filled, then shows a confirm dialog naming the tenant. The confirm
 * callback with id "activecode" passes the chosen button to active. Under a distributed lock,
 * active calls AllEleAuthHelper.saveAuthAndEpInfo with the code and reports how many records were
 * imported. A second confirm, with id "activeSuccess", closes this dialog once dismissed. The lock
 * key is fixed, so every import of a code competes for the same lock.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.allele.AllEleActiveProcessDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.UnitTestHelper;

/**
 * @Description 导入激活码
 */
public class ActiveCodeImportPlugin extends AbstractFormPlugin {

    // 是
    private static final int YES = 6;

    private static final Log LOGGER = LogFactory.getLog(ActiveCodeImportPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // The key is lower-cased, so the match against "btnok" ignores case.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "btnok":
                String code = (String) this.getModel().getValue("code");
                if (StringUtils.isBlank(code)) {
                    this.getView().showTipNotification("请先输入激活码。");
                    return;
                }
                // The callback id "activecode" is how confirmCallBack routes the user's answer to
                // active.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("activecode", this);
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), "取消");
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), "确认");
                String tenant = RequestContext.get().getTenantInfo().getName();
                // UT环境下直接激活
                if (UnitTestHelper.isUnitTest()) {
                    // Under unit test, activation runs at once with YES; the confirm dialog below
                    // is still shown afterwards.
                    active(YES);
                }
                getView().showConfirm("本次导入的租户为：" + tenant + ",是否继续导入", "", MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        int result = messageBoxClosedEvent.getResult().getValue();
        if ("activecode".equals(callBackId)) {
            // active returns true only when the lock could not be taken; every other outcome falls
            // through to the "activeSuccess" check, which cannot match here.
            if (active(result)) {
                return;
            }
        }
        if ("activeSuccess".equals(callBackId)) {
            this.getView().close();
        }
    }

    /**
     * Does nothing and returns false unless result equals YES. Returns true only when the lock is
     * busy. Successful imports and connection or unexpected errors return false after showing a
     * message. A KDBizException whose message does not start with "Connect" is rethrown, with a
     * blank message replaced by a generic one.
     */
    public boolean active(int result) {
        String code = (String) this.getModel().getValue("code");
        LOGGER.info("activecode received");
        if (YES == result) {
            String lockKey = "activecode_activetenant";
            // try-with-resources releases the lock on every exit path, including the exceptions
            // caught below.
            try (DLock lock = DLock.create(lockKey)) {
                // tryLock waits up to the timeout of 10 and gives up instead of blocking
                // indefinitely.
                if (lock.tryLock(10L)) {
                    AllEleActiveProcessDTO dto = AllEleAuthHelper.saveAuthAndEpInfo(code);
                    Integer totalQueryNum = dto.getTotalQueryNum();
                    Integer success = dto.getSuccessNum();
                    // The count not imported is the total allowed minus the successes; for
                    // example, a total of 5 with 3 successes gives 2.
                    int error = totalQueryNum - success;
                    //弹窗信息
                    String description = AllEleAuthHelper.getDescription();
                    String totalDescription = "本授权可导入" + totalQueryNum + "条数据，本次导入成功" + success + "条，未导入" + error + "条。";
                    // The "activeSuccess" callback id makes confirmCallBack close this dialog
                    // after the summary is acknowledged.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("activeSuccess", this);
                    this.getView().showConfirm(totalDescription, description, MessageBoxOptions.OK, ConfirmTypes.Default, confirmCallBacks);
                    return false;
                } else {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("未获取到锁");
                    }
                    this.getView().showTipNotification("当前激活码正在被其他用户使用，请稍后再试。");
                    return true;
                }
            } catch (KDBizException e) {
                String message = e.getMessage();
                LOGGER.error(message, e);
                // String.valueOf turns a null message into "null", so startsWith cannot fail on
                // null.
                if (String.valueOf(message).startsWith("Connect")) {
                    this.getView().showErrorNotification("导入失败:" + message);
                    return false;
                } else if (StringUtils.isBlank(message)) {
                    throw new KDBizException("导入失败");
                } else {
                    throw e;
                }
            } catch (Exception e) {
                // Any other failure is logged and shown as a notification rather than propagated.
                LOGGER.error(e.getMessage(), e);
                this.getView().showErrorNotification("导入失败:" + e.getMessage());
                return false;
            }
        }
        return false;
    }
}
