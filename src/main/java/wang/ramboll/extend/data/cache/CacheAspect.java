/*
 * Wraps each method annotated with Cacheable in a read, call, write and evict cycle that uses the
 * CacheWrapper given to the constructor. doCacheAround builds a string key from a prefix, or from
 * the method's class and name, plus selected arguments. It then reads and parses a JSON value and
 * calls the target only when nothing usable was read. Last, it writes or removes the entry as the
 * annotation flags say. A null result can be stored as a sentinel string, so a later read can tell
 * a cached null from a miss.
 */
package wang.ramboll.extend.data.cache;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wang.ramboll.extend.basic.util.JsonUtils;
import wang.ramboll.extend.data.cache.annotation.CacheKeyParam;
import wang.ramboll.extend.data.cache.annotation.CacheValueTypeParam;
import wang.ramboll.extend.data.cache.annotation.Cacheable;

@Aspect
public class CacheAspect {

    private static final Logger            logger                   = LoggerFactory.getLogger(
            CacheAspect.class);
    /**
     * 重命名key索引的表达式
     */
    private static final String            renameParamIndexRegExp   = "^\\d+->\\w+$";
    /**
     * 对象转json字符串是否对日期格式化
     */
    private static final boolean           jsonFormatDate           = true;
    /**
     * 表示null值的缓存值
     */
    private static final String            nullCacheValueFlag       = "#ramboll.wang#NULL_CACHE_VALUE";
    /**
     * Shared by all intercepted calls. Its enable flag is read on every call, so turning it off
     * makes the aspect pass straight through.
     */
    private              CacheWrapper cacheWrapper;

    public CacheAspect(CacheWrapper cacheWrapper) {
        this.cacheWrapper = cacheWrapper;
        logger.info(
                "Initialize CacheAspect -> CacheInfo: Enable:{} CacheType:{}",
                cacheWrapper.getCacheInfo().isEnable(),
                cacheWrapper.getCacheInfo().getCacheType());
    }

    @Around(value = "@annotation(cacheable)")
    public Object doCacheAround(ProceedingJoinPoint pjp, Cacheable cacheable)
            throws Throwable {
        if (!cacheWrapper.getCacheInfo().isEnable()) {
            return pjp.proceed();
        }

        Object result = null;
        boolean isRead = cacheable.read();
        boolean isSet = cacheable.set();
        boolean isRemove = cacheable.remove();
        boolean setIfNotExist = cacheable.setIfNotExist();
        boolean cacheNull = cacheable.cacheNull();
        // A zero or negative expire stays 0, which later selects setNoExpire, so the entry never
        // expires.
        int expire = 0;
        if (cacheable.expire() > 0) {
            expire = cacheable.expire();
        }
        TimeUnit timeUnit = cacheable.timeUnit();
        String[] keyParamIndexes = cacheable.keyParamIndexes();
        Map<Integer, String> keyParamIndexMap = parseKeyParamIndexMap(keyParamIndexes);

        Method method = getMethod(pjp);
        // Without a Method the key cannot be built, so the call runs uncached.
        if (method == null) {
            logger.error("Can not find target method!!!!");
            return pjp.proceed();
        }

        // Cached JSON is parsed into the declared generic return type, unless a parameter marked
        // CacheValueTypeParam replaces it below.
        Type type = method.getGenericReturnType();
        StringBuilder cacheKeySb = new StringBuilder();

        if (StringUtils.isNotBlank(cacheable.keyPrefix())) {
            cacheKeySb.append(cacheable.keyPrefix());
        } else {
            cacheKeySb.append(method.getDeclaringClass().getName() + "." + method.getName());
        }

        Object[] args = pjp.getArgs();
        Parameter[] parameters = method.getParameters();
        // Parameters are visited in declaration order, so key segments follow argument order. For
        // example, prefix "user" and the String argument "bob" mapped by "0->name" give
        // "user:name@bob". At the same position, CacheKeyParam wins over an index rule.
        for (int i = 0; i < parameters.length; i++) {
            Parameter p = parameters[i];

            if (p.isAnnotationPresent(CacheKeyParam.class)) {
                CacheKeyParam cacheKeyParam = p.getAnnotation(
                        CacheKeyParam.class);
                String keyParamName = StringUtils.defaultIfBlank(cacheKeyParam.value(), p
                        .getName());
                if (StringUtils.isNotBlank(keyParamName)) {
                    cacheKeySb.append(":").append(keyParamName);
                } else {
                    cacheKeySb.append(":").append(p.getName());
                }
                cacheKeySb.append("@").append(keyValueToJsonString(args[i]));
            } else if (keyParamIndexMap.containsKey(i)) {
                cacheKeySb.append(":").append(keyParamIndexMap.get(i));
                cacheKeySb.append("@").append(keyValueToJsonString(args[i]));
            }

            if (p.isAnnotationPresent(CacheValueTypeParam.class)) {
                // The argument itself must be a Type. If several parameters carry the annotation,
                // the last one wins, and a null argument skips the read below.
                type = (Type) args[i];
            }
        }

        String cacheKey = cacheKeySb.toString();
        boolean cachedNull = false;
        if (isRead && type != null) {
            String valueJson = cacheWrapper.getCacheOperations().get(cacheKey);
            if (StringUtils.isNotBlank(valueJson)) {
                // The sentinel means an earlier call returned null: result stays null and
                // cachedNull records the hit.
                if (nullCacheValueFlag.equals(valueJson)) {
                    cachedNull = true;
                } else {
                    result = JsonUtils.parseJsonToObject(valueJson, type, jsonFormatDate);
                }
            }
        }

        if (setIfNotExist) {
            // Checked after the read. An absent key forces a write even when set() is false.
            if (!cacheWrapper.getCacheOperations().exist(cacheKey)) {
                /*只要key不存在设置缓存即可*/
                isSet = true;
            }
        }

        /*如果缓存取到了结果 则直接返回 否则执行方法查询结果*/
        if (result == null && !(cacheNull && cachedNull)) {
            result = pjp.proceed();
        }

        // A write also follows a cache hit, re-serializing the read value and resetting its
        // expiry.
        if (isSet) {
            if (result != null) {
                if (expire > 0) {
                    cacheWrapper.getCacheOperations()
                            .set(cacheKey, JsonUtils.parseObjectToJson(result, jsonFormatDate),
                                    expire, timeUnit);
                } else {
                    cacheWrapper.getCacheOperations()
                            .setNoExpire(cacheKey, JsonUtils.parseObjectToJson(result,
                                    jsonFormatDate));
                }
            } else if (result == null && cacheNull && !cachedNull) {
                // The sentinel is written only when null caching is on and it was not just read,
                // so a cached null keeps its original expiry.
                if (expire > 0) {
                    cacheWrapper.getCacheOperations()
                            .set(cacheKey, nullCacheValueFlag, expire, timeUnit);
                } else {
                    cacheWrapper.getCacheOperations().setNoExpire(cacheKey, nullCacheValueFlag);
                }
            }
        }
        // Removal runs after any write, so a method with both set and remove leaves the key
        // absent.
        if (isRemove) {
            cacheWrapper.getCacheOperations().remove(cacheKey);
        }

        return result;

    }

    /**
     * Each rule must match digits, "->", word characters. "1->name" maps 1 to "name", while "a->b"
     * or "1 -> b" are skipped. A repeated index keeps its last alias.
     */
    private static Map<Integer, String> parseKeyParamIndexMap(String[] keyParamIndexes) {
        Map<Integer, String> keyParamIndexMap = new HashMap<>();
        for (String index : keyParamIndexes) {
            if (index.matches(renameParamIndexRegExp)) {
                String[] indexAlias = index.split("->");
                keyParamIndexMap.put(Integer.valueOf(indexAlias[0]), indexAlias[1]);
            }
        }
        return keyParamIndexMap;
    }

    private static Method getMethod(JoinPoint pjp) {
        Signature signature = pjp.getSignature();
        MethodSignature methodSignature = (MethodSignature) signature;
        Method targetMethod = methodSignature.getMethod();
        Class targetClass = pjp.getTarget().getClass();

        // For a JDK dynamic proxy target, the method is looked up again by name and parameter
        // types on the declaring class. getMethod finds only public methods, and a failure returns
        // null, so the call then runs uncached.
        if (Proxy.isProxyClass(targetClass)) {
            try {
                targetMethod = targetMethod.getDeclaringClass().getMethod(
                        signature.getName(), targetMethod.getParameterTypes());
            } catch (NoSuchMethodException e) {
                logger.error("Not found target method : '" + signature.getName() + "'!", e);
                targetMethod = null;
            }
        }

        return targetMethod;
    }

    /**
     * Strings are used as they are rather than JSON-quoted, and null becomes an empty string, so a
     * null argument and "" give the same key segment.
     */
    private static String keyValueToJsonString(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof String) {
            return o.toString();
        }
        return JsonUtils.parseObjectToJson(o, jsonFormatDate);
    }

}
