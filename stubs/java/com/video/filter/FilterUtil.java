// Stand-in for the outside filter library's FilterUtil: only the filter names that
// VideoEngineImpl uses. The filters' pixel work is that library's and is not rebuilt here.
package com.video.filter;

public class FilterUtil {
    public enum FilterType {
        Normal, BilateralBlur, BeautyFaceHigh, BeautyFace
    }
}
