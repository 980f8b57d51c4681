// Theme bootstrap, run at document start on the local auth screen and the selected site origin.
// MobileHostPlugin.refreshThemeScript replaces the placeholder with {preference, localOrigin, webOrigin}.
(() => {
  const bootstrap = __DR_ODDS_THEME_BOOTSTRAP__;
  if (window !== window.top || (location.origin !== bootstrap.localOrigin && location.origin !== bootstrap.webOrigin)) return;
  // The saved preference ("dark", "light", "system" or null when none is saved).
  Object.defineProperty(window, 'LanroVoTheme', {value: Object.freeze({preference: bootstrap.preference}), configurable: false});
  if (bootstrap.preference) document.documentElement.dataset.theme = bootstrap.preference;
})();
