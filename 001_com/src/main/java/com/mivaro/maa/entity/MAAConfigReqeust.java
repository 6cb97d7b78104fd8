package com.mivaro.maa.entity;

public class MAAConfigReqeust {
}
