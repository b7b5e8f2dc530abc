/*
 * Plugs IDIControlValidator into the operation's validators when they are added, so the bills of
 * the save or submit go through the insight check.
 */
package kd.bos.ext.data.idi.bizrule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AddValidatorsEventArgs;

/**
 * 单据保存、提交时的智能数据洞察校验
 */
public class BillSaveOrSubmitControlOpAction extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(BillSaveOrSubmitControlOpAction.class);

    /**
     * Package-private so the validator can log through this class's logger.
     */
    static Log getLogger() {
        return logger;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new IDIControlValidator());
    }
}
