/*
 * Turns a response body into a T by reading its character stream with the type adapter, rejecting
 * a body with data left after the first value, and closing the body in every case.
 */
package json.converter;

import java.io.IOException;

import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import retrofit2.Converter;

/**
 * GsonResponseBodyConverter         类的作用：将json 转换为对象（自定义对象）
 * 里面主要是完成对Json字符串的读取，并转换为Java对象，参数为ResponseBody(即响应体)
 */

final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    //构造方法，初始化内部Gson和TypeAdapter实例
    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    /**
     * 将响应体转换为对象
     * @param value    d0_2
     * @return T       构造的自定义对象
     * @throws IOException   异常抛出
     */
    @Override
    public T convert(ResponseBody value) throws IOException {
        //获取JsonReader
        JsonReader jsonReader = gson.newJsonReader(value.charStream());
        // The try makes sure the body is closed whether reading succeeds or throws.
        try {
            //使用TypeAdapter实例进行反序列化
            T result = adapter.read(jsonReader);
            // Trailing content, as in {"a":1}{"b":2}, makes convert throw instead of silently
            // dropping the rest.
            if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonIOException("JSON document was not fully consumed.");
            }
            return result;
        } finally {
            //关闭value
            value.close();
        }
    }
}
