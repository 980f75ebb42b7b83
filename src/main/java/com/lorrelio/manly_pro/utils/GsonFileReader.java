/*
 * Reads a whole file as text, with lines joined without breaks, and maps it with Gson to typeOfT,
 * which may be a generic Type. An IOException gives null; Gson parse errors are not caught here.
 */
package com.lorrelio.manly_pro.utils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

public class GsonFileReader {
  public static <T> T fromJsonFile(File file, Type typeOfT){
    T clazz=null;
    try (FileInputStream inputStream=new FileInputStream(file);
         BufferedReader reader=new BufferedReader(new InputStreamReader(inputStream))) {
      StringBuffer buffer=new StringBuffer();
      String line;
      while ((line=reader.readLine())!=null)
        buffer.append(line);
      clazz=new Gson().fromJson(buffer.toString(),typeOfT);
    }catch (IOException e){
      e.printStackTrace();
    }
    return clazz;
  }
}
