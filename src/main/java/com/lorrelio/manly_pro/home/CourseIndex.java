package com.lorrelio.manly_pro.home;

/**
 * Course videos are numbered "001", "002", ...; indexOf gives a video's number (1-based) from
 * that name.
 */
public class CourseIndex {
    public static int indexOf(String courseNumber) {
        return Integer.parseInt(courseNumber);
    }
}
