/*
 * Maps a user-profile response: an integer message, a status string and nested profile data, all
 * in public fields that the getters simply return.
 */
package com.fentarel.android.ob.bean;

public class UserInfoBean {
    public UserData data;

    public int message;

    public String status;

    public UserData getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    public int getMessage() {
        return message;
    }

    public class UserData {
        public String gender;
        public String nickname;
        public String token;
        public String headIcon;
        /**
         * As an int, a missing grade reads as 0, the same as a real grade of zero.
         */
        public int grade;

        public String getGender() {
            return gender;
        }

        public String getNickname() {
            return nickname;
        }

        public int getGrade() {
            return grade;
        }

        public String getHeadIcon() {
            return headIcon;
        }

        public String getToken() {
            return token;
        }

    }

}
