/*
 * Stand-in for the host platform (kd.bos), which can't be had here: the operation executor. Given
 * an entity, an operation key, ids and an option, it loads the bills and creates the plug-ins that
 * the product's registration file (cim_opplugins.properties) names for that entity and key. Every
 * validator runs on the bills, with the option, and the bills they flag are dropped; then the
 * services' process runs, then the operation's own effect (save: store the bills; submit, audit,
 * unaudit: set billstatus B, C, A and store them; delete: the rows and their links go; any other
 * key: nothing of its own), then the services' beforeCommit. Each operation is logged.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class OperationExecutor {

    private static final Properties REGISTRATION = new Properties();

    /** The billstatus that an operation leaves its bills in. */
    private static final Map<String, String> BILL_STATUS = Map.of("submit", "B", "audit", "C", "unaudit", "A");

    static {
        try (InputStream in = OperationExecutor.class.getResourceAsStream("/cim_opplugins.properties")) {
            REGISTRATION.load(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("cannot read the plug-in registration cim_opplugins.properties", e);
        }
    }

    /** Runs the operation; returns the messages of each bill that a validator refused. */
    public static Map<DynamicObject, List<String>> execute(String entity, String key, Object[] ids, OperateOption option) {
        HostStore.log("operation " + key + " " + entity + " " + Arrays.toString(ids));
        List<DynamicObject> bills = Arrays.stream(ids).map(id -> HostStore.load(entity, id))
                .filter(Objects::nonNull).collect(Collectors.toList());
        List<Object> plugins = Arrays.stream(REGISTRATION.getProperty(entity + "." + key, "").split(","))
                .map(String::trim).filter(name -> !name.isEmpty()).map(OperationExecutor::create)
                .collect(Collectors.toList());
        ExtendedDataEntity[] dataEntities = bills.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        Map<DynamicObject, List<String>> refused = new LinkedHashMap<>();
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractTmcBizOppValidator && dataEntities.length > 0) {
                AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) plugin;
                validator.setOption(option);
                validator.validate(dataEntities);
                validator.getErrors().forEach((data, messages) ->
                        refused.computeIfAbsent(data.getDataEntity(), k -> new ArrayList<>()).addAll(messages));
            }
        }
        bills.removeAll(refused.keySet());
        if (bills.isEmpty()) {
            return refused;
        }
        DynamicObject[] passed = bills.toArray(new DynamicObject[0]);
        List<AbstractTmcBizOppService> services = plugins.stream().filter(p -> p instanceof AbstractTmcBizOppService)
                .map(p -> (AbstractTmcBizOppService) p).collect(Collectors.toList());
        for (AbstractTmcBizOppService service : services) {
            service.setOperationVariable(option.getVariables());
            service.process(passed);
        }
        for (DynamicObject bill : passed) {
            if (BILL_STATUS.containsKey(key)) {
                bill.set("billstatus", BILL_STATUS.get(key));
            }
            if ("delete".equals(key)) {
                HostStore.delete(entity, bill.getPkValue());
            } else if ("save".equals(key) || BILL_STATUS.containsKey(key)) {
                HostStore.save(bill);
            }
        }
        for (AbstractTmcBizOppService service : services) {
            service.beforeCommit(passed);
        }
        return refused;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the plug-in " + className, e);
        }
    }
}
