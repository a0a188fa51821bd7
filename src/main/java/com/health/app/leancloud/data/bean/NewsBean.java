/*
 * Plain holder for one news article: numeric id, title, description, body, cover image, doctor
 * name, link and creation date. toString prints every field, including the full content, so its
 * output can be long.
 */
package com.health.app.leancloud.data.bean;

import java.util.Date;

public class NewsBean {

    public int newsId;
    public String title;
    public String desc;
    public String content;
    public String coverImage;
    public String doctorName;
    public String url;
    public Date createdAt;

    @Override
    public String toString() {
        return "NewsBean{" +
                "newsId=" + newsId +
                ", title='" + title + '\'' +
                ", desc='" + desc + '\'' +
                ", content='" + content + '\'' +
                ", coverImage='" + coverImage + '\'' +
                ", doctorName='" + doctorName + '\'' +
                ", url='" + url + '\'' +
                ", createdAt=" + createdAt +
                '}';
    }
}
