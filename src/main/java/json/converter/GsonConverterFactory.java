package json.converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Objects;

import jd.b0_2;
import jd.d0_2;

import qa.f_2;
import qa.v_2;

import xd.e_2;
import xd.m_2;

/**
 * 使用Gson创建请求体和响应体转换器的工厂
 */

public final class GsonConverterFactory extends e_2.a_2 {
    /**
     * 创建转换器工厂的方法
     * @param gson Gson对象
     * @return GsonConverterFactory
     */
    public static GsonConverterFactory create(f_2 gson) {
        // Every call builds a new factory around the given gson; a null gson throws
        // NullPointerException here, not on the first conversion.
        return new GsonConverterFactory(gson);
    }

    /**
     * 实例生成方法
     * @param gson   Gson
     */
    private GsonConverterFactory(f_2 gson) {
        //判断gson是否空对象,如果是则抛出异常
        Objects.requireNonNull(gson, "gson == null");
        //保存外部传入的gson
        this.gson = gson;
    }

    //外部传入的Gson
    private final f_2 gson;

    /**
     * 请求
     * @param type    Type
     * @param annotations 注解1
     * @param methodAnnotations   注解2
     * @param retrofit    Retrofit
     * @return    e_2
     */
    @Override
    public e_2<?, b0_2> a(Type type, Annotation[] annotations, Annotation[] methodAnnotations, m_2 retrofit) {
        //创建TypeAdapter适配器实例
        v_2<?> adapter = gson.m(va.a_2.b(type));
        // The adapter is resolved once here and reused by this converter for every request body it
        // writes.
        return new GsonRequestBodyConverter<>(gson, adapter);
    }

    /**
     * 响应
     * @param type    Type
     * @param annotations 外部的注解
     * @param retrofit    Retrofit
     * @return    e_2
     */
    @Override
    public e_2<d0_2, ?> b(Type type, Annotation[] annotations, m_2 retrofit) {
        //创建TypeAdapter实例
        v_2<?> adapter = gson.m(va.a_2.b(type));
        // Same as for requests: one adapter per converter, reused for every response it reads.
        return new GsonResponseBodyConverter<>(gson, adapter);
    }

}
