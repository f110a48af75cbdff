from host import *
import json, re
b = Browser()
st, t = token(grant_type='authorization_code', code=code(b, scope='profile sso'), redirect_uri=REDIRECT)
at = t['access_token']; H = {'Authorization': 'Bearer ' + at}
post = json.dumps({'profile:description': 'hello'}).encode()
print(Browser().open('/oauth2/api', data=post, headers=dict(H, **{'Content-Type': 'application/json'}))[0])
print('desc', json.loads(Browser().open('/oauth2/api', headers=H)[2]).get('profile:description'))
sso = Browser()
s, h, body = sso.open('/UI/Login?service=oauth2sso&IDToken1=' + urllib.parse.quote(at))
print(re.findall(r'<input[^>]*>', body)[:10], re.findall(r'LoginSubmit\(\'[^\']*', body))
s, h, body = sso.open('/UI/Login', {'IDButton': 'Accept'})
print('accept', s, h.get('Location'), sso.cookie('iPlanetDirectoryPro') is not None)
s, h, body = sso.open('/json/users?_action=idFromSession', data=b'{}', headers={'Content-Type': 'application/json', 'iPlanetDirectoryPro': sso.cookie('iPlanetDirectoryPro') or '', 'Accept-API-Version': 'resource=2.0'})
print(s, body[:300])
