from host import *
import json, hashlib
b = Browser()
st, t = token(grant_type='authorization_code', code=code(b, scope='profile sso mc_kyc_plain mc_kyc_hashed'), redirect_uri=REDIRECT)
at = t['access_token']; H = {'Authorization': 'Bearer ' + at}
s, h, body = Browser().open('/oauth2/api', headers=H); print('api', s, body[:400])
print('api exclude', Browser().open('/oauth2/api?exclude=profile:name', headers=H)[2][:300])
post = json.dumps({'profile:description': 'hello', 'profile:mail': 'alice@example.org', 'profile:name:first_hash': hashlib.sha256(b'Alice').hexdigest(), 'profile:name:lastname': 'Wrong'}).encode()
s, h, body = Browser().open('/oauth2/api', data=post, headers=dict(H, **{'Content-Type': 'application/json'})); print('api post', s, body[:600])
s, h, body = Browser().open('/oauth2/tokens', headers=H); print('tokens', s, len(json.loads(body)) if s == 200 else body[:200])
s, h, body = b.open('/oauth2/tokens'); print('tokens cookie', s, body[:200])
s, h, body = Browser().open('/oauth2/history', headers=H); print('history', s, body[:300])
s, h, body = Browser().open('/oauth2/revoke?uuid=id%3Ddemo', headers=H); print('revoke other', s, body[:100])
s, h, body = Browser().open('/oauth2/revoke'); print('revoke none', s)
sso = Browser()
s, h, body = sso.open('/UI/Login?service=oauth2sso&IDToken1=' + urllib.parse.quote(at)); print('sso', s, h.get('Location'), body[:1500])
