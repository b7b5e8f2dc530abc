/*
 * Exercises IDIControlValidator end to end through Host.run, using bills of one shared type. Each
 * test replaces IDISchemaService, either with the schemas.json-backed service or with an object
 * that returns fixed replies. The tests check the messages gathered from every validate result
 * and, where it matters, that no bill key is left in the cache. JUnit creates a new instance for
 * each test, so the option field, and any confirmation stored in it, does not carry over to
 * another test.
 */
package kd.bos.ext.data.idi.bizrule;

import static kd.bos.entity.validate.ErrorLevel.Error;
import static kd.bos.entity.validate.ErrorLevel.Warning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResult.Message;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import stub.Host;
import stub.IDISchemaService;

public class BillSaveOrSubmitControlOpActionTest {
    /**
     * Built with the same arguments as the validator's own cache, so a null get shows that the
     * validator removed its key.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
    private final MainEntityType type = new MainEntityType("bill");
    private final OperateOption option = new OperateOption();

    @Before
    public void registerReplacement() throws IOException {
        // Runs before every test; a test that needs other replies registers its own service over
        // this one.
        DispatchServiceHelper.register("IDISchemaService", new IDISchemaService("stubs/schemas.json"));
    }

    private ExtendedDataEntity bill(String name, Object value) {
        DynamicObject bill = new DynamicObject(type);
        bill.set(name, value);
        return new ExtendedDataEntity(bill);
    }

    /**
     * Messages come out in result order, so warnings the validator moved to the front come first.
     */
    private List<Message> run(ValidateContext context, ExtendedDataEntity... bills) {
        Host.run("submit", bills, option, context);
        return context.getValidateResults().getValidateErrors().stream().flatMap(r -> r.getMessages().stream()).collect(Collectors.toList());
    }

    /**
     * Matches the validator's key as long as both see the same RequestContext trace id, which
     * holds because they run on one thread.
     */
    private static String key(int index) {
        return "idi_billcontrol_" + RequestContext.get().getTraceId() + "_" + index;
    }

    /**
     * The replacement ignores the keys and extra parameters, so the test sets the replies, or the
     * thrown exception, directly.
     */
    private static void serve(Supplier<List<String>> replies) {
        DispatchServiceHelper.register("IDISchemaService", new Object() {
            public List<String> batchBillControlBySerial(List<String> cacheKeys, Map<String, Object> extParam) {
                return replies.get();
            }
        });
    }

    @Test
    public void forceReplyBecomesErrorAndNoKeyIsLeft() {
        ExtendedDataEntity over = bill("amount", 20000);
        // Only the first bill is reported. The text is built as follows: the title, then a colon
        // and CRLF, then the content line indented four spaces with its own CRLF, then one final
        // CRLF.
        assertEquals(List.of(new Message(over, Error, "Amount over limit", "Amount over limit:\r\n    amount 20000 > 10000\r\n\r\n")),
                run(new ValidateContext(), over, bill("amount", 5)));
        // The finally block in validate removed both bills' keys.
        assertNull(cache.get(key(0)));
        assertNull(cache.get(key(1)));
    }

    @Test
    public void confirmReplyPutsWarningsFirstOnceUnlessConfirmed() {
        ValidateContext context = new ValidateContext();
        ValidateResult first = new ValidateResult();
        ValidateResult second = new ValidateResult();
        // These two existing results let the test see the current result move from last to first:
        // [first, second, current] becomes [current, first, second].
        context.getValidateResults().addValidateError("submit", first);
        context.getValidateResults().addValidateError("submit", second);
        ExtendedDataEntity a = bill("discount", 0.5);
        ExtendedDataEntity b = bill("discount", 0.4);
        run(context, a, b);
        List<ValidateResult> results = context.getValidateResults().getValidateErrors();
        // Exactly three results means bill b's warning reused the current result instead of adding
        // it a second time.
        assertEquals(List.of(first, second), results.subList(1, results.size()));
        // Confirm content is joined without indent and gets one trailing CRLF.
        assertEquals(List.of(new Message(a, Warning, "Discount needs approval", "discount 0.5 > 0.3\r\n"),
                new Message(b, Warning, "Discount needs approval", "discount 0.4 > 0.3\r\n")), results.get(0).getMessages());

        // Any non-blank answer stored under the action's class name counts as confirmed, so the
        // rerun adds no message.
        option.setVariableValue("interactionconfirmresult", JSON.toJSONString(Map.of(BillSaveOrSubmitControlOpAction.class.getName(), "yes")));
        assertEquals(List.of(), run(new ValidateContext(), a, b));
    }

    @Test
    public void mainEntryOverLimitSkipsCheck() {
        EntryType entry = new EntryType("entry", type);
        // Its parent is the bill type, so the validator counts it as a main entry.
        type.getAllEntities().put("entry", entry);
        ExtendedDataEntity over = bill("amount", 20000);
        DynamicObjectCollection rows = over.getDataEntity().getDynamicObjectCollection("entry");
        // The inclusive bound adds 200001 rows, one over the limit. The check is therefore skipped
        // before anything is cached.
        for (int i = 0; i <= 200000; i++) {
            rows.add(new DynamicObject(entry));
        }
        assertEquals(List.of(), run(new ValidateContext(), over));
        assertNull(cache.get(key(0)));

        // At exactly 200000 rows the limit is not exceeded, so the check runs again.
        rows.remove(0);
        assertEquals(Error, run(new ValidateContext(), over).get(0).level());
    }

    @Test
    public void largeBillIsGzippedAndTooLargeOneIsSkippedWithWarning() throws IOException {
        Object[] needDecompress = new Object[1];
        // Records the decompress set the validator passes, then delegates to the normal service.
        DispatchServiceHelper.register("IDISchemaService", new IDISchemaService("stubs/schemas.json") {
            @Override
            public List<String> batchBillControlBySerial(List<String> cacheKeys, Map<String, Object> extParam) throws IOException {
                needDecompress[0] = extParam.get("needDecompressCacheKey");
                return super.batchBillControlBySerial(cacheKeys, extParam);
            }
        });
        ExtendedDataEntity large = bill("amount", 20000);
        // Java serialization writes these 20,971,520 ASCII characters as one byte each, so the
        // payload reaches the 20 MiB threshold and is gzipped. A run of x's then shrinks far below
        // the Base64 ceiling.
        large.getDataEntity().set("note", "x".repeat(20 * 1024 * 1024));
        assertEquals(Error, run(new ValidateContext(), bill("amount", 1), large).get(0).level());
        // Only the second bill, at index 1, was large enough to be compressed.
        assertEquals(Set.of(key(1)), needDecompress[0]);

        needDecompress[0] = null;
        // Seeded random bytes barely compress, so the Base64 of the gzip output is about
        // 80,000,000 × 4/3 ≈ 106.7 million characters. That is above the 104,857,600 ceiling, so
        // the warning is added and the service is never called.
        byte[] noise = new byte[80_000_000];
        new Random(1).nextBytes(noise);
        ExtendedDataEntity huge = bill("amount", 20000);
        huge.getDataEntity().set("attachment", noise);
        assertEquals(List.of(new Message(huge, Warning, "", "压缩后字符超过100M，不予检查")), run(new ValidateContext(), huge));
        assertNull(needDecompress[0]);
    }

    @Test
    public void failuresThrowAndLeaveNoKey() {
        // The service failure is rethrown unchanged, and the finally block still removes both
        // keys.
        serve(() -> {
            throw new IllegalStateException("service down");
        });
        assertThrows(IllegalStateException.class, () -> run(new ValidateContext(), bill("amount", 1), bill("amount", 2)));
        assertNull(cache.get(key(0)));
        assertNull(cache.get(key(1)));

        // A plain Object is not serializable, so serializing the second bill fails after the first
        // key was already written. That failure becomes a KDBizException, and key 0 is removed.
        assertThrows(KDBizException.class, () -> run(new ValidateContext(), bill("amount", 1), bill("lock", new Object())));
        assertNull(cache.get(key(0)));
    }

    @Test
    public void unusableRepliesGiveNoMessageAndFailedIsReported() {
        // Filled with status, title and content JSON; controlStatus is always force.
        String reply = "{\"status\":\"%s\",\"controlStatus\":\"force\",\"title\":\"%s\",\"content\":%s}";
        ExtendedDataEntity one = bill("amount", 1);
        // Cases in turn: two replies for one bill, a blank reply, an unknown status, an empty
        // title and empty content. Each case yields no message.
        for (List<String> replies : List.of(List.of(String.format(reply, "succeed", "T", "[\"c\"]"), ""), List.of(" "),
                List.of(String.format(reply, "done", "T", "[\"c\"]")), List.of(String.format(reply, "succeed", "", "[\"c\"]")),
                List.of(String.format(reply, "succeed", "T", "[]")))) {
            serve(() -> replies);
            // The reply list serves as the assertion message, naming the case that failed.
            assertEquals(replies.toString(), List.of(), run(new ValidateContext(), one));
        }
        // A failed status is reported the same way as succeed.
        serve(() -> List.of(String.format(reply, "failed", "T", "[\"c\"]")));
        assertEquals(List.of(new Message(one, Error, "T", "T:\r\n    c\r\n\r\n")), run(new ValidateContext(), one));
    }
}
