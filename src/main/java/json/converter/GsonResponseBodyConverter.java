package json.converter;

import java.io.IOException;

import jd.d0_2;

import qa.f_2;
import qa.m_2;
import qa.v_2;

import xd.e_2;

/**
 * GsonResponseBodyConverter         类的作用：将json 转换为对象（自定义对象）
 * 里面主要是完成对Json字符串的读取，并转换为Java对象，参数为ResponseBody(即响应体)
 */

final class GsonResponseBodyConverter<T> implements e_2<d0_2, T> {
    private final f_2 gson;
    private final v_2<T> adapter;

    //构造方法，初始化内部Gson和TypeAdapter实例
    GsonResponseBodyConverter(f_2 gson, v_2<T> adapter) {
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
    public T a(d0_2 value) throws IOException {
        //获取JsonReader
        wa.a_2 jsonReader = gson.p(value.b());
        // The body is closed on every path, including parse failures and the trailing-content
        // error.
        try {
            //使用TypeAdapter实例进行反序列化
            T result = adapter.b(jsonReader);
            // Trailing content after the first value, such as two concatenated objects, is
            // rejected instead of ignored.
            if (jsonReader.U() != wa.b_2.END_DOCUMENT) {
                throw new m_2("JSON document was not fully consumed.");
            }
            return result;
        } finally {
            //关闭value
            value.close();
        }
    }
}
