/*
 * Game entity parsed from JSON that also carries download state through DownloadController.
 * parseJson fills the plain fields, an optional top news item and an optional upgrade target. The
 * upgrade target is shared through ManagerCenter.appDictionary, so every game that points at the
 * same upgrade holds the same object and its download state.
 */
package com.cydetra.v5game.vo;

import android.graphics.drawable.Drawable;

import com.cydetra.v5game.ManagerCenter;
import com.cydetra.v5game.vo.news.NewsDataVo;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 游戏实体对象
 *
 */
public class GameDataVo extends DownloadController implements Serializable{
	private static final long serialVersionUID = -1803010988418017418L;
	public String name;// 游戏名
	public String description;// 游戏描述
	public Drawable icon;//游戏png
	public String logo;// 游戏缩略图
	public String categoryName;// 游戏所属类别名称
	public String url;// 下载url
	public long size;// apk大小，单位(bytes)
	public String versionName;// 游戏版本名称
	public int versionCode;// 游戏版本号
	public String packageName;// 游戏包名
	public int stars;// 星级
	public int tagStatus;// 特殊标签
	public String introduce;// 游戏介绍
	public String backgroundPic;// 游戏详情背景图
	public String apkFileName;// apk文件名
	public String updateInfo;// 游戏更新日志
	public boolean hasOfficialSite;// 是否有官方网站
	public boolean isRss;//是否是订阅游戏
	public boolean needUpgrade;//是否需要更新
	public NewsDataVo newsDataVo;//游戏新闻
	public GameDataVo updateGame;//升级版本的游戏
	
	public static final String JSON_KEY="gameList";//json数据标示

	@Override
	public void parseJson(JSONObject obj) {
		try {
			// The server "id" becomes DownloadController._id, which the content provider deletes
			// use as their key.
			_id=getString(obj, "id");
			name=getString(obj, "name");// 游戏名
			description=getString(obj, "description");// 游戏描述
			logo=getString(obj, "logo");// 游戏缩略图
			categoryName=getString(obj, "categoryName");// 游戏所属类别名称
			url=getString(obj, "url");// 下载url
			size=getLong(obj, "size");// apk大小，单位(bytes)
			versionName=getString(obj, "versionName");// 游戏版本名称
			versionCode=getInt(obj, "versionCode");// 游戏版本号
			packageName=getString(obj, "packageName");// 游戏包名
			stars=getInt(obj, "stars");// 星级
			tagStatus=getInt(obj, "tagStatus");// 特殊标签
			introduce=getString(obj, "introduce");// 游戏介绍
			backgroundPic=getString(obj, "backgroundPic");// 游戏详情背景图
			updateInfo=getString(obj, "updateInfo");// 游戏更新日志
			hasOfficialSite = getBoolean(obj, "hasOfficialSite");//是否有官方网站
			isRss = getBoolean(obj, "isRss");//是否是订阅游戏
			needUpgrade = getBoolean(obj, "needUpgrade");
			// The icon Drawable is never set here; only the logo string is parsed.
			if(!obj.isNull("topNews")){
				newsDataVo=new NewsDataVo();
				newsDataVo.parseJson(obj.getJSONObject("topNews"));
			}
			if(!obj.isNull("updateGame")){
				GameDataVo vo = new GameDataVo();
				vo.parseJson(obj.getJSONObject("updateGame"));
				// Key format is "packageName,versionCode", e.g. "com.example.game,12", matching
				// removeDownload.
				String key = vo.packageName+","+vo.versionCode;
				// An existing dictionary entry wins and the newly parsed vo is thrown away, so
				// download state already kept on the shared object is preserved.
				if(!ManagerCenter.getInstance(null).appDictionary.containsKey(key)){
					ManagerCenter.getInstance(null).appDictionary.put(key, vo);
				}
				updateGame = ManagerCenter.getInstance(null).appDictionary.get(key);
				// Marks the shared upgrade object itself, so every holder of it sees needUpgrade
				// as true.
				updateGame.needUpgrade=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}

}
