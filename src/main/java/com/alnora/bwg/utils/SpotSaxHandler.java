/*
 * Turns an XML list of Spot elements into SpotPlace objects through SAX callbacks. startDocument
 * creates the result list, and each Spot start element creates a new SpotPlace. Text inside its
 * child elements goes by element name to the matching setter, and the Spot end element appends the
 * object to the list. preTag and text track the current child element between callbacks.
 */
package com.alnora.bwg.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SpotSaxHandler extends DefaultHandler {
   private List<SpotPlace> places;
   private SpotPlace place;
   private String preTag;
   private StringBuilder text = new StringBuilder();//目前元素的文字，可能分多次送達
   private static final String TAG = "SpotSaxHandler";
   
   /**
    * Null until a parse has started.
    */
   public List<SpotPlace> getSpotPlaces(){
	   return places;	
   }

   /*-
    * 
    * 使用characters將自定義標籤的值取出（識別元和標籤之間的）
    */   @Override
   public void characters(char[] ch, int start, int length)
         throws SAXException {
      if(preTag != null) {
         //以目前元素至今收到的全部文字為值
         String data = text.append(ch, start, length).toString();
         // Because each setter overwrites the last value, the call for the final chunk leaves the
         // full value. For example, a longitude split as "12" and "1.5" is set to 12 and then to
         // 121.5.
         Log.i(TAG, "preTag = "+ preTag +" data =" + data);  
         // Child elements must sit inside a Spot, since place is null before the first one. Empty
         // text for longitude, latitude or radius becomes 0.0, but type has no such default, and
         // parseInt throws on empty or non-numeric text. userspot is true only for exactly "1".
         if("name".equals(preTag)) {
        	 //將標籤設為spotname
        	 place.setName(data);
         }
         else if("folder".equals(preTag)) {
        	 //將標籤設為foldername           
        	 place.setFoldername(data);
         }
         else if("longitude".equals(preTag)) {
        	 //將標籤設為x,x是longitude           
        	 if(data.length()>0)
        		 place.setLon((new Double(data)));
        	 else
        		 place.setLon(0.0);
         }
         else if("latitude".equals(preTag)) {
        	 //將標籤設為y,y是latitude
        	 if(data.length()>0)
        		 place.setLat(new Double(data));
        	 else
        		 place.setLat(0.0);
         }else if("radius".equals(preTag)) {
        	 //將標籤設為在景點範圍內定位的範圍          
        	 if(data.length()>0)
        		 place.setRadius(new Double(data));
        	 else
        		 place.setRadius(0.0);
         }else if("grade".equals(preTag)) {
        	 //將標籤設為grade
        	 place.setGrade(data);
         }else if("type".equals(preTag)) {
        	 //將標籤設為type
        	 place.setType(Integer.parseInt(data));
         }else if("text".equals(preTag)) {
        	 //將標籤設為withtext
        	 place.setWithtext(data);
         }else if("audio".equals(preTag)) {
        	 //將標籤設為withaudio
        	 place.setWithaudio(data);
         }else if("userspot".equals(preTag)) {
        	 //將標籤設為userspot
        	 if(data.equals("1"))place.setUserspot(true);
        	 else place.setUserspot(false);
         }


      }//if
   }

   /*-
    * 
    * 使用startElement來確定自定元素的開始，參數localName指的是識別元名字，不包含任何前綴
    */   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes)
         throws SAXException {
	   Log.i(TAG, "node="+localName +", q=" + qName);
      // Matching is on localName and is case-sensitive: the outer element is "Spot" and its
      // children are lower case.
      if("Spot".equals(localName)) {
         place = new SpotPlace();
      }
   preTag = localName;//將元素名字設為preTag，在characters方法中使用
   text.setLength(0);
   }

   @Override
   public void startDocument() throws SAXException {
      places = new ArrayList<SpotPlace>();
   }

   /*-
    * 
    * 將Spot物件放入places集合
    */
   @Override
   public void endElement(String uri, String localName, String qName)
         throws SAXException {
	   
	   if("Spot".equals(localName)) {
         places.add(place);
      }
      
      // Clearing preTag on each end element keeps whitespace between elements away from the
      // setters.
      preTag = null;
   }
}
