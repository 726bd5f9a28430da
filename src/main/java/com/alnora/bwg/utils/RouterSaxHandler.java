/*
 * Collects an XML document of routes into a list of string lists through SAX callbacks.
 * startDocument creates the outer list, each route start element opens a fresh inner list, text
 * inside its spot elements is added to that list, and the route end element appends it. preTag and
 * text carry the current element between callbacks, so both are reset on every element start.
 */
package com.alnora.bwg.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RouterSaxHandler extends DefaultHandler {
   private List<List<String>> list;
   private List currentRoute;
   private String preTag;
   private StringBuilder text = new StringBuilder();//目前元素的文字，可能分多次送達
   private static final String TAG = "RouterSaxHandler";
   
   /**
    * Call only after a parse has started, since list stays null until startDocument runs.
    */
   public List<List<String>> getRouter(){
      Log.i(TAG, "list.size=" + list.size());
      
      for(int i=0; i<list.size(); i++) {
         List<String> route = list.get(i);
         String path = "Route " + (i+1) + ": ";
         
         for(int j=0; j<route.size(); j++) {
            if(j == 0) path += route.get(j);
            else path += " - " + route.get(j);
         }//for(j)
      }//for(i)
         
      return list;	
   }

   /*-
    * 
    * 使用characters將自定義標籤的值取出（識別元和標籤之間的）
    */   @Override
   public void characters(char[] ch, int start, int length)
         throws SAXException {
      // A spot element must sit inside a route, because currentRoute is null outside one.
      if(preTag != null) {
         String data = new String(ch, start, length);
                  
         if("spot".equals(preTag)) {
            //同一站名的後續片段併入前一段
            if(text.length() > 0) currentRoute.remove(currentRoute.size() - 1);
            currentRoute.add(text.append(data).toString());
         }
      }//if
   }

   /*-
    * 
    * 使用startElement來確定自定元素的開始，參數localName指的是識別元名字，不包含任何前綴
    */   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes)
         throws SAXException {
      if("route".equals(localName)) {
         currentRoute = new ArrayList();
      }
   preTag = localName;//將元素名字設為preTag，在characters方法中使用
   text.setLength(0);
   }

   @Override
   public void startDocument() throws SAXException {
      list = new ArrayList();
   }

   /*-
    * 
    * 將路線放入list集合
    */
   @Override
   public void endElement(String uri, String localName, String qName)
         throws SAXException {
      if("route".equals(localName)) {
         list.add(currentRoute);
         currentRoute = null;
      }
      
      // Clearing preTag on every end element keeps whitespace between tags from being added as a
      // spot.
      preTag = null;
   }
}
