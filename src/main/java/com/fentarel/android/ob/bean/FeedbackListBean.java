/*
 * Models a paged feedback response. The outer bean carries status and message strings and one data
 * page. The page holds its number, the page count and a list of entries, and each entry holds
 * text, times, a status and a list of attachment records. The nested fields are package-private
 * and have no setters, so outside this package only reflective mapping of a response fills them,
 * and any absent key leaves its field null or zero.
 */
package com.fentarel.android.ob.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Each nested class is a non-static inner class, so it holds a hidden reference to its enclosing
 * object, and Java serialization of an entry also writes out the objects that enclose it.
 */
public class FeedbackListBean implements Serializable {
    public FeedBackData data;

    public String message;

    public String status;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public FeedBackData getData() {
        return data;
    }

    public class FeedBackData implements Serializable {
        /**
         * Both paging numbers default to 0 when the response omits them, so a missing page number
         * looks the same as page zero.
         */
        int pageCount;
        int pageNo;

        /**
         * Gson fills this from the response's key of the same spelling, so the field keeps it.
         */
        ArrayList<FeedBackList> feedBacktList;

        public int getPageCount() {
            return pageCount;
        }

        public int getPageNo() {
            return pageNo;
        }

        /**
         * Returns null, not an empty list, when the response carried no entry list.
         */
        public ArrayList<FeedBackList> getFeedBackList() {
            return feedBacktList;
        }

    }

    public class FeedBackList implements Serializable {
        String reversionQuestion;
        String reversionTime;
        /**
         * Each PicList record carries up to nine file strings; the list itself may be null.
         */
        List<PicList> uploadFile;
        String reversionStatus;
        String username;
        String detail;
        String createTime;

        public String getUsername() {
            return username;
        }

        public String getReversionStatus() {
            return reversionStatus;
        }

        public String getReversionQuestion() {
            return reversionQuestion;
        }


        public String getCreateTime() {
            return createTime;
        }

        public String getReversionTime() {
            return reversionTime;
        }

        public String getDetail() {
            return detail;
        }

        public List<PicList> getUploadFile() {
            return uploadFile;
        }

        /**
         * Nine fixed slots, each its own field and getter; a slot the response leaves out stays
         * null.
         */
        public class PicList implements Serializable {
            String uploadFile1;
            String uploadFile2;
            String uploadFile3;
            String uploadFile4;
            String uploadFile5;
            String uploadFile6;
            String uploadFile7;
            String uploadFile8;
            String uploadFile9;

            public String getUploadFile1() {
                return uploadFile1;
            }

            public String getUploadFile2() {
                return uploadFile2;
            }

            public String getUploadFile3() {
                return uploadFile3;
            }

            public String getUploadFile4() {
                return uploadFile4;
            }

            public String getUploadFile5() {
                return uploadFile5;
            }

            public String getUploadFile6() {
                return uploadFile6;
            }

            public String getUploadFile7() {
                return uploadFile7;
            }

            public String getUploadFile8() {
                return uploadFile8;
            }

            public String getUploadFile9() {
                return uploadFile9;
            }

        }
    }
}
