/*
 * Loads the sticker material lists for the beard, hair, chest and abs categories from each
 * category's config.json in the app assets, and keeps them in static lists. Each getter parses its
 * category on first use and returns the same list afterwards. An empty result counts as not
 * loaded, so a missing or empty config is read again on every call.
 */
package com.lorrelio.manly_pro.utils.materials;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.lorrelio.manly_pro.ManlyApplication;
import com.lorrelio.manly_pro.utils.data_service.MaterialsInfoEntity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MaterialsLoader {
	/**
	 * These lists are public and static, so every caller shares them and code outside this class
	 * can replace them.
	 */
	public static List<MaterialsInfoEntity> beardList;
	public static List<MaterialsInfoEntity> hairList;
	public static List<MaterialsInfoEntity> chestList;
	public static List<MaterialsInfoEntity> absList;
	private static MaterialsLoader instance = new MaterialsLoader();
	
	private MaterialsLoader(){
		
	}
	
	public static MaterialsLoader getInstance(){
		if (instance == null){
			instance = new MaterialsLoader();
		}
		return instance;
	}
	

	public List<MaterialsInfoEntity> getBeardMaterials(){
		 if (beardList != null && beardList.size() > 0){ 
			 return  beardList;
		 }
		 else{
			 beardList = new ArrayList<>();
			 beardList.addAll(loadMaterials(ManlyApplication.getAppContext(),"beard"));
			 return beardList;
		 }
	}

	public List<MaterialsInfoEntity> getHairMaterials() {
		if (hairList != null && hairList.size() > 0) {
			return hairList;
		}
		 else{
			 hairList = new ArrayList<>();
			 hairList.addAll(loadMaterials(ManlyApplication.getAppContext(),"hair"));
			 return hairList;
		 }
	}
	public List<MaterialsInfoEntity> getChestMaterials() {
		if (chestList != null && chestList.size() > 0) {
			return chestList;
		}
		 else{
			 chestList = new ArrayList<>();
			 chestList.addAll(loadMaterials(ManlyApplication.getAppContext(),"chest"));
			 return chestList;
		 }
	}
	public List<MaterialsInfoEntity> getAbsMaterials() {
		if (absList != null && absList.size() > 0) {
			return absList;
		}
		 else{
			 absList = new ArrayList<>();
			 absList.addAll(loadMaterials(ManlyApplication.getAppContext(),"abs"));
			 return absList;
		 }
	}
	
	private List<MaterialsInfoEntity> loadMaterials(Context context,String type){
		List<MaterialsInfoEntity> materials = new ArrayList<>();
		if (TextUtils.isEmpty(type) || context == null){
			return materials;
		}
		// Try-with-resources closes both the asset stream and the reader; for example, "beard"
		// opens beard/config.json.
		try (InputStream inputStream = context.getAssets().open(type + "/config.json");
			 JsonReader reader = new JsonReader(new InputStreamReader(inputStream))) {
			Type listType = new TypeToken<List<MaterialsInfoEntity>>() {
			}.getType();
			Gson gson = new Gson();
			List<MaterialsInfoEntity> tempList = gson.fromJson(reader, listType);
			if (tempList != null) {
				for (int i = 0; i < tempList.size(); i++) {
					tempList.get(i).originalUrl = "file:///android_asset/" + type + "/" + tempList.get(i).originalUrl;
					tempList.get(i).thumbnailUrl = "file:///android_asset/" + type + "/" + tempList.get(i).thumbnailUrl;
					tempList.get(i).thumbnailSmallUrl = "file:///android_asset/" + type + "/" + tempList.get(i).thumbnailSmallUrl;
					
					materials.add(tempList.get(i));
				}
			}
		} catch (Exception e) {
			// Any read or parse error is printed, and the list is returned with the records added
			// so far, possibly none.
			e.printStackTrace();
		}
		return materials;
	}
	
	
}
