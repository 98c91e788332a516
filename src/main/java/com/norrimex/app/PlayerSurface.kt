/*
 * Builds JavaScript snippets for the WebView page. install restyles the page for player modes and
 * adds a hidden tap gesture. ready checks that the page and the native bridge agree on the role.
 * back handles the back button and returns true when the page has used it.
 */
package com.norrimex.app

object PlayerSurface {
    /**
     * A window flag makes repeat installs do nothing, and a page with no h1 is left alone. A tap
     * counts toward the streak only if it comes within 1500 ms of the previous tap, and the
     * seventh such tap opens role settings.
     */
    fun install(): String = """(()=>{
      const logo=document.querySelector('h1');if(!logo||window.__norriMex101Surface)return;window.__norriMex101Surface=true;
      const style=document.createElement('style');style.textContent='body.invitation-player:not(.game-active)>:not(h1):not(#connectionControls):not(#start):not(#status):not(#replacePlayer){display:none!important}body.invitation-player:not(.game-active) #connectionControls>:not(#secretEntry){display:none!important}body.player-active #serviceServer,body.player-active #serviceRole,body.player-active #serviceAdvanced,body.player-active #serviceEnd,body.player-active #serviceForget,body.player-active #nativeSettings{display:none!important}';document.head.appendChild(style);
      let taps=0,last=0;logo.addEventListener('click',()=>{const now=Date.now();taps=now-last<1500?taps+1:1;last=now;if(taps>=7){taps=0;if(typeof openDeviceSettings==='function')openDeviceSettings('role');else if(typeof nativeHost!=='undefined')nativeHost?.openSettings('role')}});
    })()"""

    /**
     * role.wire is placed inside JS string literals. The snippet stays false until the bridge is
     * ready, loading has finished, the role selector matches and start has a handler. The player
     * role also needs invitations enabled.
     */
    fun ready(role: Assignment): String = """(()=>{
      if(typeof nativeHost==='undefined'||!nativeHost?.ready||nativeHost.role!=='${role.wire}')return false;
      if(document.body.classList.contains('client-loading'))return false;
      const selected=document.getElementById('role');if(!selected||selected.value!=='${role.wire}'||typeof document.getElementById('start')?.onclick!=='function')return false;
      if('${role.wire}'==='player'&&(!document.body.classList.contains('invitation-player')||!invitationsEnabled))return false;
      return true;
    })()"""

    /**
     * Closes settings, then an enlarged video, then the table preview. During a game, a cancelled
     * confirm still returns true. A confirmed one runs stop() and returns false.
     */
    val back = """(()=>{
      if(typeof settingsOpen!=='undefined'&&settingsOpen){showPlayerSettings(false);return true}
      if(typeof enlargedPeer!=='undefined'&&enlargedPeer){enlargePlayerVideo();return true}
      if(typeof tablePreviewEnlarged!=='undefined'&&tablePreviewEnlarged){enlargeTablePreview(false);return true}
      if(typeof started!=='undefined'&&started){if(!window.confirm('Выйти из игры и остановить камеру и микрофон?'))return true;stop()}
      return false;
    })()"""
}
