// Stand-in for the Unity Ads SDK 3 (not served by any registry): only the members this project calls.
package com.unity3d.services.banners;

public class BannerErrorInfo {
}
