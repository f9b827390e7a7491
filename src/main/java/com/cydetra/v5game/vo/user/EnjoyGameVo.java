package com.cydetra.v5game.vo.user;

/** A game the user likes; read as a played game is. */
public class EnjoyGameVo extends PlayGameVo{
}
