/*
 * Serializes a value to a JSON request body: the type adapter writes straight through a UTF-8
 * writer into an in-memory buffer, whose bytes become a body labelled application/json.
 */
package json.converter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import retrofit2.Converter;

/**
 * GsonRequestBodyConverter：        将对象转换为json格式，
 * Converter的实现类，将对象转换为请求体，即通过Gson把Java对象转化为字节流，然后作为请求的Body。
 * 这里通过Gson中的TypeAdapter把对象直接写到流中，
 * 避免了先序列化一次成字符串再写到请求体。
 */

final class GsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
    //MediaType类说明该请求的内容编码是JSON和内容编码格式
    private static final MediaType MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");

    //内容字符集：UTF-8
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    //Gson实例
    private final Gson gson;

    /**
     * Adapter for T, taken from the same Gson by the factory.
     */
    private final TypeAdapter<T> adapter;

    //构造方法，赋值
    GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    /**
     * 将value转化为请求体,此处的value是接口要提交的参数
     * @param value   要转换的对象
     * @return  b0_2
     * @throws IOException 异常抛出
     */
    @Override
    public RequestBody convert(T value) throws IOException {
        Buffer buffer = new Buffer();
        //OutputStreamWriter是Writer的子类，即字符流写入字节流的桥梁，按指定的字符集把字符编码成字节
        OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
        //用gson创建写入流的JsonWriter
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, value);
        // Closing the JsonWriter flushes the OutputStreamWriter into the buffer; reading the bytes
        // before this could miss characters still held in the writer.
        jsonWriter.close();
        // readByteString drains the buffer and hands all of its bytes to the body.
        return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
    }
}
