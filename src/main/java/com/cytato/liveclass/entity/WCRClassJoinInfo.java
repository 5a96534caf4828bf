/*
 * Holds the user and the class that are joined. Both parts are Serializable so the object can
 * travel between screens.
 */
package com.cytato.liveclass.entity;

import com.cytato.liveclass.utils.ClassStatus;

import java.io.Serializable;

/**
 * What a class is joined with: the user and the class. Passed between screens as the
 * Serializable extra "joinInfo".
 */
public class WCRClassJoinInfo implements Serializable {
    /**
     * Both parts start null until setUser and setClassInfo are called.
     */
    private User user;
    private ClassInfo classInfo;

    public WCRClassJoinInfo() {
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ClassInfo getClassInfo() {
        return classInfo;
    }

    public void setClassInfo(ClassInfo classInfo) {
        this.classInfo = classInfo;
    }

    /**
     * The user's identity and login data: id, name, role, token and code, plus contact details.
     */
    public static class User implements Serializable {
        private String userId;
        private String userName;
        private String userRole;
        private String userToken;
        private String userCode;
        private String avatar;
        /**
         * phoneNumber starts as "" while the other strings start null.
         */
        private String phoneNumber = "";
        private String userEmail;

        public User() {
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getUserRole() {
            return userRole;
        }

        public void setUserRole(String userRole) {
            this.userRole = userRole;
        }

        public String getUserToken() {
            return userToken;
        }

        public void setUserToken(String userToken) {
            this.userToken = userToken;
        }

        /**
         * userCode, avatar, phoneNumber and userEmail have no setter in this class, so their
         * values can come only from field-level filling such as deserialization.
         */
        public String getUserCode() {
            return userCode;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getUserEmail() {
            return userEmail;
        }
    }

    /**
     * The class's schedule, status, teacher and institution. Its fields must all be serializable
     * for the join info to be passed on.
     */
    public static class ClassInfo implements Serializable {
        private String classID;
        private String classTitle;
        private int classtype;
        /**
         * Because ClassInfo is Serializable and this field is not transient, ClassStatus must be
         * serializable too, or writing the object fails with NotSerializableException.
         */
        private ClassStatus classState;
        private String teacherID;
        private String teacherName;
        private String institutionID;
        private String innerInstId;
        private String courseId;
        /**
         * An int, kept as it comes; nothing here interprets it.
         */
        private int isZhiboyun;
        /**
         * Times are kept as strings and never parsed here, so their format is whatever the source
         * used.
         */
        private String schedualStartTime;
        private String schedualEndTime;
        private String actualStartClassTime;
        private String actualEndClassTime;
        private String waitingDocument;

        public ClassInfo() {
        }

        public String getClassID() {
            return classID;
        }

        public void setClassID(String classID) {
            this.classID = classID;
        }

        /**
         * The id the class platform knows the lesson by. The app sets only the class id, and that
         * id is the platform's own, so both are the same.
         */
        public String getRealClassID() {
            return classID;
        }

        public String getClassTitle() {
            return classTitle;
        }

        public void setClassTitle(String classTitle) {
            this.classTitle = classTitle;
        }

        public int getClasstype() {
            return classtype;
        }

        public void setClasstype(int classtype) {
            this.classtype = classtype;
        }

        public ClassStatus getClassState() {
            return classState;
        }

        public void setClassState(ClassStatus classState) {
            this.classState = classState;
        }

        public String getTeacherID() {
            return teacherID;
        }

        public void setTeacherID(String teacherID) {
            this.teacherID = teacherID;
        }

        /**
         * teacherName, innerInstId, isZhiboyun, the scheduled times and waitingDocument can be
         * read but not set here.
         */
        public String getTeacherName() {
            return teacherName;
        }

        public String getInstitutionID() {
            return institutionID;
        }

        public void setInstitutionID(String institutionID) {
            this.institutionID = institutionID;
        }

        public String getInnerInstId() {
            return innerInstId;
        }

        public String getCourseId() {
            return courseId;
        }

        public void setCourseId(String courseId) {
            this.courseId = courseId;
        }

        public int getIsZhiboyun() {
            return isZhiboyun;
        }

        public String getSchedualStartTime() {
            return schedualStartTime;
        }

        public String getSchedualEndTime() {
            return schedualEndTime;
        }

        /**
         * The actual start and end times can be set but not read back through this class.
         */
        public void setActualStartClassTime(String actualStartClassTime) {
            this.actualStartClassTime = actualStartClassTime;
        }

        public void setActualEndClassTime(String actualEndClassTime) {
            this.actualEndClassTime = actualEndClassTime;
        }

        public String getWaitingDocument() {
            return waitingDocument;
        }
    }
}
