/*
 * Builds the configured custom PamLogin. It returns null unless custom authentication is enabled
 * and its name matches the one recognized value; only that case yields an instance, built from the
 * configured attributes.
 */
package com.zaldavex.vps.auth;

import com.zaldavex.vps.util.VPSConfig;
import com.zaldavex.vps.util.auth.CustomAuthentication;

public class CustomLoginFactory{
	public CustomLoginFactory(){
	}

	/**
	 * 获取自定义登录实例
	 */
	public PamLogin getCustomLogin(){
		CustomAuthentication customAuth = VPSConfig.getAuthentication().getCustom();
		if(customAuth == null || !customAuth.isEnabled() || customAuth.getName() == null)return null;
		String name = customAuth.getName();
		if("SUNYARD".equals(name)){
			return new SunyardLogin(customAuth.getAttributes());
		}
		return null;
	}
}
