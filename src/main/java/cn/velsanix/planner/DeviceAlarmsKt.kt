package cn.velsanix.planner
