// Stand-in for the platform host: loads data scripts, creates one service class and calls one of its methods.
package kd.bos.service;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.db.DB;

/**
 * {@code Host [--data file.sql]... <class> [--new '<json array>'] <method> '<json array>'}: runs
 * the SQL files into the database, creates the class (with the constructor that takes the
 * {@code --new} values, else the one without parameters), calls the method with the JSON values
 * converted to its parameter types, and prints the result as JSON.
 */
public class Host {

    public static void main(String[] args) throws Exception {
        int i = 0;
        while ("--data".equals(args[i])) {
            String path = new File(args[i + 1]).getAbsolutePath().replace("'", "''");
            DB.execute(null, "runscript from '" + path + "' charset 'UTF-8'");
            i += 2;
        }
        Class<?> type = Class.forName(args[i++]);
        JSONArray newValues = new JSONArray();
        if ("--new".equals(args[i])) {
            newValues = JSON.parseArray(args[i + 1]);
            i += 2;
        }
        String methodName = args[i++];
        JSONArray values = i < args.length ? JSON.parseArray(args[i]) : new JSONArray();

        List<Executable> candidates = new ArrayList<>();
        for (Constructor<?> c : type.getConstructors()) {
            if (c.getParameterCount() == newValues.size()) {
                candidates.add(c);
            }
        }
        Constructor<?> constructor = (Constructor<?>) find(candidates, newValues);
        Object service = constructor.newInstance(convert(constructor, newValues));
        candidates.clear();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == values.size()) {
                candidates.add(m);
            }
        }
        Method method = (Method) find(candidates, values);
        Object result = method.invoke(service, convert(method, values));
        System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.WriteNonStringKeyAsString));
        System.exit(0);
    }

    /** The first of the candidates whose parameters take the values. */
    private static Executable find(List<Executable> candidates, JSONArray values) {
        for (Executable candidate : candidates) {
            try {
                convert(candidate, values);
                return candidate;
            } catch (RuntimeException e) {
                // try the next one
            }
        }
        throw new IllegalArgumentException("No public constructor or method takes " + values);
    }

    private static Object[] convert(Executable target, JSONArray values) {
        Type[] types = target.getGenericParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = values.getObject(i, types[i]);
        }
        return args;
    }
}
