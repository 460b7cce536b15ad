/*
 * Stand-in for the host platform's part in a run (kd.bos), which can't be had here. It reads one
 * JSON input, fills the in-memory store, the bill links and the host settings, runs one operation
 * through the host's executor, and prints what came back: a line for each refused bill and
 * message, a line for each operation or request the run made, then as JSON the rows of each entity
 * that the run changed, and the bill links when it changed them. An exception prints its message
 * and exits 1.
 *
 * In the input a whole number becomes a Long, any other number a BigDecimal, a yyyy-MM-dd string a
 * Date, an object a referenced bill with the fields given, an array of objects an entry.
 */
package kd.bos.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class Runner {

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.out.println("usage: Runner <input.json>");
            System.exit(2);
        }
        try {
            System.out.print(run(JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject()));
        } catch (RuntimeException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    /** Fills the store from the input, runs its operation, and gives the text that a run prints. */
    public static String run(JsonObject input) {
        HostStore.clear();
        for (Map.Entry<String, JsonElement> entity : input.getAsJsonObject("data").entrySet()) {
            entity.getValue().getAsJsonArray().forEach(row -> HostStore.save(toObject(entity.getKey(), row.getAsJsonObject())));
        }
        if (input.has("links")) {
            input.getAsJsonArray("links").forEach(e -> {
                JsonObject link = e.getAsJsonObject();
                HostStore.links().add(new HostStore.Link(link.get("source").getAsString(), link.get("sourceId").getAsLong(),
                        link.get("target").getAsString(), link.get("targetId").getAsLong()));
            });
        }
        if (input.has("settings")) {
            input.getAsJsonObject("settings").entrySet().forEach(e -> HostStore.settings().put(e.getKey(), e.getValue().getAsString()));
        }
        HostStore.changed().clear();
        List<HostStore.Link> linksBefore = new ArrayList<>(HostStore.links());

        JsonObject operation = input.getAsJsonObject("operation");
        String entity = operation.get("entity").getAsString();
        List<Object> ids = new ArrayList<>();
        operation.getAsJsonArray("ids").forEach(id -> ids.add(id.getAsLong()));
        OperateOption option = OperateOption.create();
        if (operation.has("variables")) {
            operation.getAsJsonObject("variables").entrySet().forEach(e -> option.setVariableValue(e.getKey(), e.getValue().getAsString()));
        }
        Map<DynamicObject, List<String>> refused = OperationExecutor.execute(entity, operation.get("key").getAsString(), ids.toArray(), option);

        StringBuilder out = new StringBuilder();
        refused.forEach((bill, messages) -> messages.forEach(m ->
                out.append("error ").append(entity).append(' ').append(bill.getString("billno")).append(": ").append(m).append('\n')));
        HostStore.log().forEach(line -> out.append(line).append('\n'));
        Gson gson = new GsonBuilder().serializeNulls().create();
        StringJoiner entities = new StringJoiner(",\n", "{\n", "\n}\n");
        for (String changed : HostStore.changed()) {
            StringJoiner rows = new StringJoiner(",\n    ", "  " + gson.toJson(changed) + ": [\n    ", "\n  ]");
            rows.setEmptyValue("  " + gson.toJson(changed) + ": []");
            HostStore.rows(changed).forEach(row -> rows.add(gson.toJson(toPlain(row))));
            entities.add(rows.toString());
        }
        if (!linksBefore.equals(HostStore.links())) {
            entities.add("  \"links\": " + gson.toJson(HostStore.links()));
        }
        return out.append(entities).toString();
    }

    private static DynamicObject toObject(String entity, JsonObject json) {
        DynamicObject object = new DynamicObject(entity);
        json.entrySet().forEach(e -> object.set(e.getKey(), toValue(e.getValue())));
        return object;
    }

    private static Object toValue(JsonElement json) {
        if (json.isJsonObject()) {
            return toObject(null, json.getAsJsonObject());
        }
        if (json.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            json.getAsJsonArray().forEach(row -> rows.add(toObject(null, row.getAsJsonObject())));
            return rows;
        }
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive value = json.getAsJsonPrimitive();
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isNumber()) {
            BigDecimal number = value.getAsBigDecimal();
            return value.getAsString().matches("-?\\d+") ? (Object) number.longValueExact() : number;
        }
        return value.getAsString().matches("\\d{4}-\\d{2}-\\d{2}") ? date(value.getAsString()) : value.getAsString();
    }

    private static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    private static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> plain = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((k, v) -> plain.put(k, toPlain(v)));
            return plain;
        }
        if (value instanceof List) {
            List<Object> plain = new ArrayList<>();
            ((List<?>) value).forEach(v -> plain.add(toPlain(v)));
            return plain;
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : value;
    }
}
