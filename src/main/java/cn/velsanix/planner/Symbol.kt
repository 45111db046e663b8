/*
 * Each constant carries vector path data for a small line icon, using SVG-style move, line,
 * quadratic, arc and close commands with coordinates between 2 and 22; CHECK repeats CIRCLE's ring
 * path and adds a tick stroke, INFO adds the stem and dot of an "i".
 */
package cn.velsanix.planner

enum class Symbol(val path: String) {
    PERSON("M16 8a4 4 0 1 1 -8 0a4 4 0 1 1 8 0 M4 21a8 6 0 1 1 16 0"),
    MIC("M9 6a3 3 0 1 1 6 0v5a3 3 0 1 1 -6 0z M5 10v1a7 7 0 0 0 14 0v-1M12 18v4M9 22h6"),
    PASTE("M9 5H6Q4 5 4 7V19Q4 21 6 21H18Q20 21 20 19V7Q20 5 18 5H15 M9 3H15V7H9Z M8 12H16M8 16H13"),
    TODAY("M6 5H18Q21 5 21 8V18Q21 21 18 21H6Q3 21 3 18V8Q3 5 6 5Z M8 3V7M16 3V7M3 10H21M8 15H11"),
    LIST("M4 6L5 7L7 4M4 12L5 13L7 10M4 18L5 19L7 16M11 6H21M11 12H21M11 18H21"),
    LEFT("M15 5L8 12L15 19"), RIGHT("M9 5L16 12L9 19"), EDIT("M4 20L8 19L20 7L17 4L5 16Z M14 7L17 10M12 20H20"), DOWN("M6 9L12 15L18 9"), UP("M6 15L12 9L18 15"),
    PHONE("M8 2H16Q19 2 19 5V19Q19 22 16 22H8Q5 22 5 19V5Q5 2 8 2Z M11 18H13"), SEARCH("M18 10.5a7.5 7.5 0 1 1 -15 0a7.5 7.5 0 1 1 15 0M16 16L21 21"),
    CIRCLE("M21 12a9 9 0 1 1 -18 0a9 9 0 1 1 18 0"), CHECK("M21 12a9 9 0 1 1 -18 0a9 9 0 1 1 18 0M8 12L11 15L16 9"),
    INFO("M21 12a9 9 0 1 1 -18 0a9 9 0 1 1 18 0M12 11V16M12 7.5V8");
}
