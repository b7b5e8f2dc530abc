// Example host: does the platform's part of running the operation plug-in on bills read from a JSON file.
package stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.ext.data.idi.bizrule.BillSaveOrSubmitControlOpAction;
import kd.bos.servicehelper.DispatchServiceHelper;

public class Host {

    public static void run(String operateType, ExtendedDataEntity[] bills, OperateOption option, ValidateContext context) {
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        new BillSaveOrSubmitControlOpAction().onAddValidators(args);
        for (AbstractValidator validator : args.getValidators()) {
            validator.initialize(operateType, operateType, bills, option, context);
            validator.validate();
            ValidateResult result = validator.getValidateResult();
            List<ValidateResult> results = context.getValidateResults().getValidateErrors();
            if (!result.getMessages().isEmpty() && !results.contains(result)) {
                context.getValidateResults().addValidateError(operateType, result);
            }
        }
    }

    public static ExtendedDataEntity[] readBills(String file) throws IOException {
        MainEntityType type = new MainEntityType("bill");
        JSONArray array = JSON.parseArray(Files.readString(Path.of(file)));
        ExtendedDataEntity[] bills = new ExtendedDataEntity[array.size()];
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = new DynamicObject(type);
            array.getJSONObject(i).forEach((name, value) -> {
                if (value instanceof JSONArray) {
                    EntryType entryType = (EntryType) type.getAllEntities().computeIfAbsent(name, n -> new EntryType(n, type));
                    DynamicObjectCollection rows = bill.getDynamicObjectCollection(name);
                    for (Object rowValues : (JSONArray) value) {
                        DynamicObject row = new DynamicObject(entryType);
                        ((JSONObject) rowValues).forEach(row::set);
                        rows.add(row);
                    }
                } else {
                    bill.set(name, value);
                }
            });
            bills[i] = new ExtendedDataEntity(bill);
        }
        return bills;
    }

    public static void main(String[] args) throws IOException {
        DispatchServiceHelper.register("IDISchemaService", new IDISchemaService(args[1]));
        ExtendedDataEntity[] bills = readBills(args[0]);
        OperateOption option = new OperateOption();
        if (args.length > 3) {
            option.setVariableValue("interactionconfirmresult", JSON.toJSONString(Map.of(BillSaveOrSubmitControlOpAction.class.getName(), args[3])));
        }
        ValidateContext context = new ValidateContext();
        try {
            run(args[2], bills, option, context);
        } catch (RuntimeException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        for (ValidateResult result : context.getValidateResults().getValidateErrors()) {
            for (ValidateResult.Message m : result.getMessages()) {
                int index = Arrays.asList(bills).indexOf(m.dataEntity());
                System.out.println(m.level() + " " + index + " " + m.title() + " " + m.message().replace("\r\n", "\\r\\n"));
            }
        }
    }
}
