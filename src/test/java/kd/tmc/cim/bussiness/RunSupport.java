package kd.tmc.cim.bussiness;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostStore;
import kd.bos.host.Runner;

/** Runs a job's input (lenient JSON) through the runner and the host's executor, as the run command does. */
public abstract class RunSupport {

    protected static String run(String input) {
        return Runner.run(JsonParser.parseString(input).getAsJsonObject());
    }

    /** The "billno: message" of each refused bill's message. */
    protected static List<String> errors(String output) {
        return lines(output, "error ").stream().map(l -> l.substring(l.indexOf(' ', 6) + 1)).collect(Collectors.toList());
    }

    protected static List<String> lines(String output, String prefix) {
        return Arrays.stream(output.split("\n")).filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    protected static DynamicObject row(String entity, long id) {
        return HostStore.load(entity, id);
    }
}
