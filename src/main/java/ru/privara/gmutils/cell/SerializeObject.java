package ru.privara.gmutils.cell;

import android.os.Build;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class SerializeObject {

    private static final String TAG = "SerializeObject";

    /**
     * Сериализация объекта в строку
     * @param object {@link java.io.Serializable} сериализуемый объект
     * @return {@link String} строковое представление объекта
     */
    @SuppressWarnings({"deprecation", "unused"})
    public static String objectToString(Serializable object) {
        ByteArrayOutputStream outByteArray = new ByteArrayOutputStream();
        ObjectOutputStream objectOutStream;

        try {
            objectOutStream = new ObjectOutputStream(outByteArray);
            objectOutStream.writeObject(object);
            byte[] byteArray = outByteArray.toByteArray();
            outByteArray.close();

            ByteArrayOutputStream outStrBytArray = new ByteArrayOutputStream();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                Base64OutputStream outputStream = new Base64OutputStream(outStrBytArray, Base64.DEFAULT);
                outputStream.write(byteArray);
                outputStream.close();
            } else {
                outStrBytArray.write(byteArray);
            }
            outStrBytArray.close();

            return new String(outStrBytArray.toByteArray());

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Получение объекта из строкового представления
     * @param string {@link String} строковое представление объекта
     * @return {@link Object} объект из строкового представления или null
     */
    @SuppressWarnings("deprecation")
    static Object stringToObject(String string) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                return new ObjectInputStream(new Base64InputStream(new ByteArrayInputStream(string.getBytes()), Base64.DEFAULT)).readObject();
            } else {
                return new ObjectInputStream(new ByteArrayInputStream(string.getBytes())).readObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
