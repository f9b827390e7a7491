package com.cydetra.v5game.vo.user;

/** A friend in the user centre list; no field of it is read. */
public class FriendVo {
}
