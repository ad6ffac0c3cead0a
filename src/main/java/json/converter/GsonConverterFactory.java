package json.converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Objects;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 使用Gson创建请求体和响应体转换器的工厂
 */

public final class GsonConverterFactory extends Converter.Factory {
    /**
     * 创建转换器工厂的方法
     * @param gson Gson对象
     * @return GsonConverterFactory
     */
    public static GsonConverterFactory create(Gson gson) {
        // Every call builds a new factory around the given gson; a null gson throws
        // NullPointerException here, not on the first conversion.
        return new GsonConverterFactory(gson);
    }

    /**
     * 实例生成方法
     * @param gson   Gson
     */
    private GsonConverterFactory(Gson gson) {
        //判断gson是否空对象,如果是则抛出异常
        Objects.requireNonNull(gson, "gson == null");
        //保存外部传入的gson
        this.gson = gson;
    }

    //外部传入的Gson
    private final Gson gson;

    /**
     * 请求
     * @param type    Type
     * @param annotations 注解1
     * @param methodAnnotations   注解2
     * @param retrofit    Retrofit
     * @return    the converter
     */
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] annotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        //创建TypeAdapter适配器实例
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        // The adapter is resolved once here and reused by this converter for every request body it
        // writes.
        return new GsonRequestBodyConverter<>(gson, adapter);
    }

    /**
     * 响应
     * @param type    Type
     * @param annotations 外部的注解
     * @param retrofit    Retrofit
     * @return    the converter
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        //创建TypeAdapter实例
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        // Same as for requests: one adapter per converter, reused for every response it reads.
        return new GsonResponseBodyConverter<>(gson, adapter);
    }

}
